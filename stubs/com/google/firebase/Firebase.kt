// Stand-in for Firebase's entry object (com.google.firebase.Firebase), which the Kotlin extensions hang on.
package com.google.firebase

object Firebase
