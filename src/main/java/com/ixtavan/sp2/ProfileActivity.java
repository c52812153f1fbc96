package com.ixtavan.sp2;

/**
 * The user's favourites or history page, given as the "URL" extra; shown like ILiveStreamActivity.
 */
public class ProfileActivity extends ILiveStreamActivity {
}
