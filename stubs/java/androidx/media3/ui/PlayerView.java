/*
 * Stand-in for AndroidX Media3's PlayerView (not served by the registries this project can reach):
 * a FrameLayout that holds the player it shows; it draws no video.
 */
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context) { super(context); }

    public void setPlayer(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
