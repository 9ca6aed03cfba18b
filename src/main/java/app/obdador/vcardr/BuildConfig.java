package app.obdador.vcardr;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "app.obdador.vcardr.dev";

    public static final String BUILD_TYPE = "debug";

    public static final int VERSION_CODE = 10100;

    public static final String VERSION_NAME = "1.1.0";

    public static final String EVENT_API_BASE_URL = "https://edge.events-api.example/events";
}
