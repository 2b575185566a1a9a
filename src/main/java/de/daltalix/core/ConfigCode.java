package de.daltalix.core;

/**
 * Config codes the stats server may return in its "status" list; see
 * {@link TrackingSession#applyConfigCode(ConfigCode)}.
 */
enum ConfigCode {
    C1("C1", "reset the config expiry"),
    C2("C2", "drop the cached config and use the default"),
    C3("C3", "drop the cached config and download it again");

    /**
     * The code string is what the server's status list carries; each equals its constant's name.
     */
    final String code;
    final String description;

    ConfigCode(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
