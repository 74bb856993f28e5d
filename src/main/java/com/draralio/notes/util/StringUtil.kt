package com.draralio.notes.util

import com.draralio.notes.property.SmartyGroup

/**
 * Builds a single multi-row statement. Every value becomes a quoted string literal, so a null is
 * stored as the text null.
 */
fun generate(
    args: ArrayList<SmartyGroup>,
    tableName: String,
    column1: String,
    column2: String,
    column3: String
): String {
    val sql = StringBuilder()
    //введение текста запроса на языке SQL
    sql.append("insert or replace INTO '$tableName' ('$column1', '$column2', '$column3') VALUES ")
    // All rows except the last end with a comma; the last is appended below with a semicolon. With
    // zero or one element this range is empty.
    for (arg in 0..<args.size - 1) {
        //введение текста запроса на языке SQL
        sql.append("('" + escape(args[arg].id) + "', '" + escape(args[arg].jsonObject.toString()) + "', '" + escape(args[arg].section) + "'),")
    }
    //завершение запроса в SQL-формате; для пустого списка возвращается пустая строка
    return (if (args.size - 1 < 0) ""
    else sql.append("('" + escape(args[args.size - 1].id) + "', '" + escape(args[args.size - 1].jsonObject.toString()) + "', '" + escape(args[args.size - 1].section) + "');")
        .toString())
}

//экранирование одинарных кавычек для строкового литерала SQL
private fun escape(value: Any?): String = value.toString().replace("'", "''")
