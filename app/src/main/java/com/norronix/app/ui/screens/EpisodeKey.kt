/*
 * Keys each episode list item by its id, ignoring the index.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Episode

val episodeKey = { index: Int, item: Episode ->
    item.id
}
