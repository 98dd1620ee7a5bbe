/*
 * Stand-in for Firebase Authentication's sign-in result (see FirebaseAuth in this folder). The app
 * only checks whether the task succeeded, so it carries nothing.
 */
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
