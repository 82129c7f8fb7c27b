package fr.dalsania.autonome;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.dalsania.autonome.hybridtest.borne";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "borne";
    public static final String STATION_EDITION = "borne";
    public static final boolean HYBRID_TEST = true;
    public static final int VERSION_CODE = 236;
    public static final String VERSION_NAME = "0.3.255";
}
