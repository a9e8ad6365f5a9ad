/*
 * Lists the backup output formats, each with a file extension and a string key.
 */
package com.example.data.model

enum class BackupFormat(val extension: String, val stringKey: String) {
    BOTH("both", "backup_format_both"),
    JSON("json", "backup_format_json"),
    BKP("bkp", "backup_format_bkp");

    companion object {
        /**
         * Matches the enum name ignoring case, so "json" gives JSON; null or unknown input gives
         * BOTH.
         */
        fun fromString(value: String?): BackupFormat {
            return entries.find { it.name.equals(value, ignoreCase = true) } ?: BOTH
        }
    }
}
