// Stand-in for admobadapter (com.github.clockbyte:admobadapter) AdmobAdapterCalculator: where the
// list wrapper places ads among the content rows, and back.
package com.clockbyte.admobadapter;

/**
 * Ads go at wrapper position firstAdIndex and then after every noOfDataBetweenAds content rows, at
 * most limitOfAds of them, and only as many as were fetched and as the content rows reach.
 */
public class AdmobAdapterCalculator {

    int firstAdIndex = 0;
    int noOfDataBetweenAds = 10;
    int limitOfAds = 3;

    /**
     * Maps a position in the wrapper to the position of the content row in the wrapped adapter:
     * the position less the ads shown before it.
     */
    public int getOriginalContentPosition(int position, int fetchedAdsCount, int sourceItemCount) {
        int adsCount = getAdsCountToPublish(fetchedAdsCount, sourceItemCount);
        int adsBefore = 0;
        if (position > firstAdIndex) {
            adsBefore = Math.min(adsCount, (position - firstAdIndex - 1) / (noOfDataBetweenAds + 1) + 1);
        }
        return position - adsBefore;
    }

    /**
     * The number of ads shown: the fetched ones, up to the limit and to the places that the
     * content rows reach (an ad needs all the content rows before it).
     */
    int getAdsCountToPublish(int fetchedAdsCount, int sourceItemCount) {
        int places = 0;
        if (sourceItemCount >= firstAdIndex) {
            places = (sourceItemCount - firstAdIndex) / noOfDataBetweenAds + 1;
        }
        return Math.min(Math.min(fetchedAdsCount, limitOfAds), places);
    }
}
