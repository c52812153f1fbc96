package com.ixtavan.sp2;

/**
 * Weibo share entry of the share popups. It takes the same extras (Title, URL) as
 * SocialShareActivity and shares the same way; key_share_type is not read.
 */
public class WBShareActivity extends SocialShareActivity {
}
