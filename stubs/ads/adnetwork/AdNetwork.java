package adnetwork;

import com.badlogic.gdx.Gdx;

/**
 * Stand-in for the ad network: it shows no real ads. An interstitial is logged and closed at once;
 * a rewarded video is logged and always earns its reward.
 */
public class AdNetwork {

    public interface RewardListener {
        void onRewarded();

        void onClosedWithoutReward();
    }

    public static void showInterstitial() {
        Gdx.app.log("AdNetwork", "Interstitial shown and closed");
    }

    public static void showRewarded(RewardListener listener) {
        Gdx.app.log("AdNetwork", "Rewarded video shown");
        listener.onRewarded();
    }
}
