// Stand-in for Google's User Messaging Platform (com.google.android.ump), which cannot be had here.
package com.google.android.ump;

public class FormError {
}
