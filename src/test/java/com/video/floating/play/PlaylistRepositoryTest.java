package com.video.floating.play;

import com.video.floating.play.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

import standin.GoogleServer;
import unnamed.AppPreferences;
import unnamed.PlaylistRepository;

import static com.video.floating.play.AccountTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** PlaylistRepository's rules: paging state, empty lists, refused tokens, the subscription id. */
@RunWith(AppTestRunner.class)
public class PlaylistRepositoryTest {
    AppPreferences prefs;
    PlaylistRepository repository;

    @Before
    public void setUp() throws Exception {
        GoogleServer.reset();
        prefs = new AppPreferences(app());
        AccountTest.signIn(prefs);
        repository = new PlaylistRepository(app());
    }

    @Test
    public void pagesFollowTheCurrentListingAndEndWithAnEmptyList() {
        ArrayList<VideoObject> liked = repository.getLikedVideos();
        assertEquals(20, liked.size());
        assertEquals(24, repository.getTotalResults());
        assertTrue(liked.get(0).getDuration() > 0 && liked.get(0).getViewCount() > 0);
        assertEquals(4, repository.getMoreLikedVideos().size());
        assertTrue(repository.getMoreLikedVideos().isEmpty());
        assertTrue(repository.getMoreUploadedVideos().isEmpty());

        ArrayList<VideoObject> items = repository.getPlaylistVideos(AccountTest.ROAD_TRIP);
        assertEquals(6, items.size());
        assertEquals(6, repository.getTotalResults());
        assertFalse(items.get(0).getPlaylistItemId().isEmpty());
        assertTrue(items.get(0).getDuration() > 0);
        assertTrue(repository.loadMoreVideos().isEmpty());
    }

    @Test
    public void emptyAndRefusedListingsAreEmptyListsNeverNull() {
        assertTrue(repository.getPlaylistVideos("PLOK-NptMzyL2Dvamh2Vwd6QEspT5pV74g").isEmpty());
        assertEquals(0, repository.getTotalResults());

        prefs.setAccessToken("ya29.wrong");
        prefs.setRefreshAccessToken("");
        assertTrue(repository.getPlaylistItems().isEmpty());
        assertTrue(repository.loadPlaylists().isEmpty());
        assertTrue(repository.getWatchLaterVideos().isEmpty());
        assertTrue(repository.getSubscriptions().isEmpty());
        assertEquals(0, repository.getTotalResults());
        VideoObject video = AccountTest.video("FJors_6ILi8");
        video.setPlaylistItemId("item");
        video.setChannelId("UCkDnNfribxUdl7dXTPyLsxP");
        assertFalse(repository.removeVideo(video) || repository.removeFromPlaylist(video)
                || repository.isSubscribed(video) || repository.subscribe(video) || repository.unsubscribe("id"));
    }

    @Test
    public void aRefusedAccessTokenIsRefreshedOnceAndTheRequestRepeated() {
        prefs.setAccessToken("ya29.expired");
        assertEquals(4, repository.getPlaylistItems().size());
        assertNotEquals("ya29.expired", prefs.getAccessToken());
    }

    @Test
    public void subscribeKeepsTheSubscriptionIdForUnsubscribe() {
        VideoObject channel = new VideoObject();
        channel.setChannelId("UCkDnNfribxUdl7dXTPyLsxP");
        assertTrue(repository.subscribe(channel));
        assertTrue(repository.unsubscribe(channel.getSubscriptionId()));
        assertFalse(repository.isSubscribed(channel));
    }
}
