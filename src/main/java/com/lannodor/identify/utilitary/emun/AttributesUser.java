package com.lannodor.identify.utilitary.emun;

/**
 * The user attributes the app stores, by their key in the user pool, with the preference each one
 * is stored under.
 */
public enum AttributesUser {
    NATIONAL_TYPE("custom:nationalType", "nationalType"),
    IDENTIFY_TYPE("custom:identityType", "identityType"),
    IDENTITY_NUMBER("custom:identityNumber", "identityNumber"),
    NAME("name", "name"),
    PATERNAL_SURNAME("custom:paternalSurname", "paternalSurname"),
    MATERNAL_SURNAME("custom:maternalSurname", "maternalSurname"),
    PROFILE("custom:profile", "profile"),
    ORGANIZATION("custom:organization", "organization"),
    ORGANIZATION_NAME("custom:organizationName", "organizationName"),
    ORGANIZATION_CODE("custom:organizationCode", "organizationCode"),
    LOCATION_NAME("custom:locationName", "locationName"),
    JOB_TITLE("custom:jobTitle", "jobTitle"),
    EMAIL("email", "email"),
    EMAIL_VERIFIED("email_verified", "email_verified"),
    PHONE_NUMBER("phone_number", "phone_number");

    private final String keyString;
    private final String preference;

    AttributesUser(String keyString, String preference) {
        this.keyString = keyString;
        this.preference = preference;
    }

    public String getPreference() {
        return preference;
    }

    /**
     * Returns the constant for an attribute key, or null for a key the app doesn't store.
     */
    public static AttributesUser obtener(String keyString) {
        for (AttributesUser attribute : values()) {
            if (attribute.keyString.equals(keyString)) {
                return attribute;
            }
        }
        return null;
    }
}
