package com.lannodor.identify.entity;

/**
 * An organization the user may list candidates of. The spinner shows its name.
 */
public class OrganizacionEntity {

    private String organizationCode;
    private String organizationName;

    public String getOrganizationCode() {
        return organizationCode;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public String toString() {
        return organizationName;
    }
}
