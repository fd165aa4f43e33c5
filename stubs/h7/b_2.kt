// Stand-in for the UID2 Android SDK's identity request (obfuscated name h7.b_2; b_3 is the email request).
package h7

sealed class b_2 {
    /** An identity request made from the user's email (the caller passes it normalised and hashed). */
    class b_3(email: String) : b_2()
}
