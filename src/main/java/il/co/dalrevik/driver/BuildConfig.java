package il.co.dalrevik.driver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "il.co.dalrevik.driver";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.5";
  public static final String BASE_URL = "https://dispatch.example";
  public static final String GOGO_PATH = "/gogo";
}
