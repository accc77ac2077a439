package com.zennenia.fourso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.fragment.IBoxFragGroup;
import nl.valvovo.ibox.IBoxActivity;

public class StartTest extends AppTestBase {
    static List<String> rowTexts(View screen) {
        ListView list = (ListView) screen.findViewWithTag("listview");
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            texts.add(((TextView) row.findViewWithTag("textview1")).getText().toString());
        }
        return texts;
    }

    @Test
    public void startReachesTheRootGroupScreen() {
        IBoxActivity main = startToMainScreen();
        assertEquals(10, IBoxApp.Instance().issue().id);
        IBoxFragGroup group = (IBoxFragGroup) main.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Welcome", rowTexts(group.getView()).get(0));
        assertEquals(9, rowTexts(group.getView()).size());
    }
}
