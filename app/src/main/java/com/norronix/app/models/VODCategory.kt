/*
 * Holds a category's string id and name plus an integer count; equality compares all three.
 */
package com.norronix.app.models

data class VODCategory(val id:String,val name:String,val count:Int)
