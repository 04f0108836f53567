// Stand-in for Play Core in-app review (stubs/, not the real SDK): permission to launch one review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
