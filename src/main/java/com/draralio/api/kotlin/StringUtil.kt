/*
 * Builds a single SQLite "insert or replace" statement that writes SmartyElement rows into four
 * named columns. The table and column names are single-quoted through escapeLiteral. Each element
 * adds a tuple of id, JSON text, collection name and an active flag.
 */
package com.draralio.api.kotlin

import com.draralio.api.smarty.SmartyElement
import java.util.ArrayList

fun generate(
    args: ArrayList<SmartyElement>,
    tableName: String,
    column1: String,
    column2: String,
    column3: String,
    column4: String
): String {
    var query: StringBuilder = StringBuilder()
    var flag: String
    query.append(
        "insert or replace INTO '" + escapeLiteral(tableName) + "' ('" + escapeLiteral(column1) + "', '" +
                escapeLiteral(column2) + "', '" + escapeLiteral(column3) + "', '" + escapeLiteral(column4) + "') VALUES "
    )
    for (i in 0..(args.size - 1)) {
        // "0" marks an archived element and "1" an active one.
        flag = if (args[i].isArchived) "0" else "1"
        var bufferString = args[i].jsonObject.toString()
        // Quotes in the JSON become "&apos;" instead of doubled quotes, so readers must reverse
        // that replacement.
        if (bufferString.contains("'"))
            // Example: {"a":"it's"} is stored as {"a":"it&apos;s"}.
            bufferString = bufferString.replace("'", "&apos;")

        query.append(
            "('" + escapeLiteral(args[i].id) + "', '" +
                    bufferString
                    + "', '" + escapeLiteral(args[i].collectionName) + "', '" +
                    flag + "'),"
        )
    }
    // An empty list returns an empty string instead of a statement.
    if (args.size - 1 < 0) return ""
    flag = if (args[args.size - 1].isArchived) "0" else "1"

    var bufferString = args[args.size - 1].jsonObject.toString()
    if (bufferString.contains("'"))
        bufferString = bufferString.replace("'", "&apos;")

    query.append(
        "('" + escapeLiteral(args[(args.size - 1)].id) +
                "', '" + bufferString + "', '" +
                escapeLiteral(args[(args.size - 1)].collectionName) + "', '" + flag + "');"
    )
    return query.toString()
}

/**
 * Doubles each single quote so the value stays inside its SQL literal, so O'Neil becomes O''Neil;
 * a null value becomes the text "null".
 */
private fun escapeLiteral(value: Any?): String = value.toString().replace("'", "''")
