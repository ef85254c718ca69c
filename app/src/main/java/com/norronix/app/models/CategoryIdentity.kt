/*
 * Scopes category IDs to a provider.
 */
package com.norronix.app.models

fun scopedCategoryID(providerID: String, categoryID: String): String {
    val prefix = "$providerID-group:"
    // Example: with provider "p", "7" becomes "p-group:7", and "p-group:7" stays as it is.
    return if (categoryID.startsWith(prefix)) categoryID else "$prefix$categoryID"
}
