package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

    @Test
    public void timeLabels() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }

    @Test
    public void controlColoursComeFromTheToolbarTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme_Material);
        int toolbar = ThemeUtils.resolveThemeAttr(activity, R.attr.toolbar_theme);
        assertEquals(android.R.style.ThemeOverlay_Material_Dark_ActionBar, toolbar);
        assertEquals(Color.WHITE, ThemeUtils.getTextColor(ThemeUtils.obtainTheme(activity, toolbar)));
        assertEquals(activity.getColor(R.color.primary), ThemeUtils.getThemeColor(activity, R.attr.colorPrimary));
    }

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme_Material);
        Playlist playlist = new Playlist.PlaylistExpander("list", "").addTracks(new String[]{"a.wav", "b.wav"},
                new String[]{"Chime", "Bell"}, new String[]{"A chime", "A bell"}, new String[]{"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        List<Integer> taps = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, taps::add, (ContextMenu menu, int position) -> menus.add(position),
                playlist, R.layout.audio_list_row_audio341927));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Bell", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A bell", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertTrue(second.findViewById(R.id.row_mark).isActivated());
        assertFalse(list.getChildAt(0).findViewById(R.id.row_mark).isActivated());

        second.performClick();
        second.performLongClick();
        assertEquals(List.of(1), taps);
        assertEquals(List.of(1), menus);
    }
}
