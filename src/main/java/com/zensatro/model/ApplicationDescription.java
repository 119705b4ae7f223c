/*
 * Immutable holder of the business id that Application reads from resources at startup for
 * ZensaTroClient.
 */
package com.zensatro.model;

public class ApplicationDescription {
    private final int businessId;

    public ApplicationDescription(int businessId) {
        this.businessId = businessId;
    }

    public int getBusinessId() {
        return this.businessId;
    }
}
