/*
 * Lists the four authentication inputs: email, code, password and confirmation.
 */
package vip.artpanda.android.auth

enum class AuthField { EMAIL, CODE, PASSWORD, CONFIRMATION }
