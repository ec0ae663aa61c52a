package config;

/** The app's one configuration object, which VisitorUpcomingFragment takes with getInstance(). */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }
}
