package com.zalmetix.decatur.object;

public class SurveyResult {

    private int mColor;
    private int mCount;
    private int mTotalParticipants;

    private String mResultString;

    public SurveyResult(String resultString, int count, int totalParticipants) {
        this.mResultString = resultString;
        this.mCount = count;
        this.mTotalParticipants = totalParticipants;
    }

    public int getColor() {
        return mColor;
    }

    public int getCount() {
        return mCount;
    }

    public String getName() {
        return mResultString;
    }

    /**
     * Example: 3 of 12 participants gives 25.0; a zero total returns 0 instead of dividing by
     * zero.
     */
    public float getPercentage() {
        if (mTotalParticipants == 0 || mCount == 0) {
            return 0;
        }
        return (float) mCount / mTotalParticipants * 100;
    }

    /**
     * 100 percent maps to 360 degrees; 25 percent gives 90.
     */
    public float getDegrees() {
        if (getPercentage() == 0) {
            return 0;
        }
        return getPercentage() * 3.6f;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void setTotalParticipants(int total) {
        mTotalParticipants = total;
    }

}
