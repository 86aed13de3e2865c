package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();

    @Test
    public void launcherOpensTheScreenWithTheTracksOfTheArrays() {
        Audio54462 screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        RecyclerView list = screen.findViewById(R.id.recycler);
        Resources res = screen.getResources();
        String[] titles = res.getStringArray(R.array.Audio54462_track_titles);
        assertEquals("Audio", screen.getTitle().toString());
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int k = 0; k < titles.length; ++k) {
            TextView row = list.getChildAt(k).findViewById(R.id.track_title);
            assertEquals(titles[k], row.getText().toString());
        }
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
