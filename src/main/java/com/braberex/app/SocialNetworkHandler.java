/*
 * Maps a social-network number to the drawable ID of its icon, in a white or a blue variant. Only
 * the numbers 1 to 7 have icons, and any other number, including 0 and negatives, falls back to
 * noimage50.
 */
package com.braberex.app;

public class SocialNetworkHandler {

    /**
     * For example, snId 3 returns twitter_white100 and snId 8 returns noimage50.
     */
    public Integer getWhiteImage(int snId){
        Integer image = R.drawable.noimage50;
        switch (snId){
            case 1:image = R.drawable.facebook_white100; break;
            case 2:image = R.drawable.linkedin_white100; break;
            case 3:image = R.drawable.twitter_white100; break;
            case 4:image = R.drawable.instagram_white100; break;
            case 5:image = R.drawable.kuaishou_white100; break;
            case 6:image = R.drawable.douyin_white100; break;
            case 7:image = R.drawable.gongzonghao_white100; break;
        }
        return image;
    }

    /**
     * Uses the same numbering as getWhiteImage, so each number maps to the same network in both
     * colors.
     */
    public Integer getBlueImage(int snId){
        Integer image = R.drawable.noimage50;
        switch (snId){
            case 1:image = R.drawable.facebook_blue100; break;
            case 2:image = R.drawable.linkedin_blue100; break;
            case 3:image = R.drawable.twitter_blue100; break;
            case 4:image = R.drawable.instagram_blue100; break;
            case 5:image = R.drawable.kuaishou_blue100; break;
            case 6:image = R.drawable.douyin_blue100; break;
            case 7:image = R.drawable.gongzonghao_blue100; break;
        }
        return image;
    }
}
