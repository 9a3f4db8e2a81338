package mc.bluewave.cmap.models;

/**
 * How the country (environment) selection screen is shown: a plain list or spinners.
 */
public enum SelectCountryScreenType {
    LIST,
    SPINNER
}
