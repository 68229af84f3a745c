package com.rd.xpkuisdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rd.xpkuisdk.model.HistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {

    @Test
    public void historyIsNewestFirstOncePerPathAndSurvivesClear() {
        Context context = RuntimeEnvironment.getApplication();
        MusicManager mm = MusicManager.getInstance();
        mm.init(context);
        mm.addHistory("/m/a.mp3", "a", 1000L);
        mm.addHistory("/m/b.mp3", "b", 2000);
        mm.addHistory("/m/a.mp3", "a", 3000L);

        mm.clear();
        assertTrue(mm.getHistory().isEmpty());
        mm.init(context);
        ArrayList<HistoryItem> history = mm.getHistory();
        assertEquals(2, history.size());
        assertEquals("/m/a.mp3", history.get(0).getPath());
        assertEquals(3000, history.get(0).getDuration());
        assertEquals("b", history.get(1).getName());
        mm.clear();
    }
}
