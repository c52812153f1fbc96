package com.gartario.hotspot;

import com.ixtavan.sp2.SocialShareActivity;

/**
 * Share screen for a hotspot ad or favourite. It takes the same extras (Title, URL) as the app's
 * SocialShareActivity and shares the same way.
 */
public class ShareActivity extends SocialShareActivity {
}
