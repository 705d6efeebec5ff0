// Stand-in for Facebook Login's result.
package com.facebook.login;

public class LoginResult {
}
