package movies.suggestmovie;

public class C {
	/** The movie server: the stand-in in stubs/backend listens here, on this machine. */
	public static final String BASE_URL = "http://localhost:8089";

	/** ISO 639-1 codes and native names of the languages offered on Discover. */
	public static final String LANGUAGES_JSON = "["
			+ "{\"name\":\"de\",\"nativeName\":\"deutsch\"},"
			+ "{\"name\":\"en\",\"nativeName\":\"english\"},"
			+ "{\"name\":\"es\",\"nativeName\":\"español\"},"
			+ "{\"name\":\"fr\",\"nativeName\":\"français\"},"
			+ "{\"name\":\"it\",\"nativeName\":\"italiano\"},"
			+ "{\"name\":\"ja\",\"nativeName\":\"日本語\"},"
			+ "{\"name\":\"ko\",\"nativeName\":\"한국어\"},"
			+ "{\"name\":\"sv\",\"nativeName\":\"svenska\"}"
			+ "]";
}
