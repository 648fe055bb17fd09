// Stand-in for Firebase's Kotlin extensions (Google's service, not rebuilt).
package com.google.firebase.ktx

object Firebase
