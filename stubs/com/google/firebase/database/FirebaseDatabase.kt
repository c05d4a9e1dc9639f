// Stand-in for the Firebase Realtime Database client, which is not served here: it keeps the written
// values in an in-memory tree (a map a node) instead of a server, with only the members the app calls.
package com.google.firebase.database

import java.util.UUID

class FirebaseDatabase private constructor() {
    val root = HashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(root, path)

    companion object {
        private val instance = FirebaseDatabase()
        fun getInstance() = instance
    }
}

class DatabaseReference(private val parent: MutableMap<String, Any?>, private val key: String) {
    fun push() = synchronized(parent) {
        DatabaseReference(parent.getOrPut(key) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>, "-" + UUID.randomUUID())
    }

    fun setValue(value: Any?) = synchronized(parent) { parent[key] = value }
}
