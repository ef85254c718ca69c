/*
 * Pairs the channels and programs that were read from one XMLTV document.
 */
package com.norronix.app.networking

data class XMLTVDocument(val channels: List<XMLTVChannel>, val programs: List<XMLTVProgram>)
