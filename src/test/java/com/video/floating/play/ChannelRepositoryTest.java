/*
 * Calls ChannelRepository directly, without screens, against what BrowseSupport serves. The
 * repository holds one paging state, a next page token and a total, which is set by whichever
 * first-page call ran last, and its load-more calls continue from it. The tests pin that order,
 * what empty or error answers leave behind, and how one video, one channel and one playlist are
 * mapped. LUMEN and BEST_OF_LUMEN are shared with ChannelBrowseTest.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import unnamed.ChannelRepository;
import unnamed.VideoItem;

/** ChannelRepository's rules: paging state, the empty path, and the mapping of one API item. */
@RunWith(AppTestRunner.class)
public class ChannelRepositoryTest {
    static final String LUMEN = "UCU8JZpDE0iGXlD6gNCFbaEP";
    /**
     * Spans exactly one full page of 20 and a last page of 4.
     */
    static final String BEST_OF_LUMEN = "PLagEaBp0vXnJaE_9I0MyTLUyi0kn1Gnt1"; // 24 videos

    private ChannelRepository repository;

    @Before
    public void setUp() {
        BrowseSupport.startServer();
        // A new repository per test, so no paging state carries over from another test.
        repository = new ChannelRepository(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pagesUntilTheLastPageThenStops() {
        assertEquals(20, repository.getGenreVideos(BEST_OF_LUMEN).size());
        assertEquals(24, repository.getTotalResults());
        assertNotNull(repository.getNextPageToken());
        // Even with a token held, loadMorePlaylists gives nothing when the current listing is of
        // videos.
        assertTrue(repository.loadMorePlaylists().isEmpty()); // not a playlists listing
        // 20 + 4 = 24: the second page is the last, so the token then becomes null.
        assertEquals(4, repository.loadMoreVideos().size());
        assertNull(repository.getNextPageToken());
        assertTrue(repository.loadMoreVideos().isEmpty()); // no token: page 1 is not fetched again

        // a new first page replaces the state: category "All" with its 65 videos
        assertEquals(20, repository.getCategoryVideos("0").size());
        assertEquals(65, repository.getTotalResults());
        // getMoreVideos continues the new listing with its second 20; 65 − 40 leaves 25 for later
        // pages.
        assertEquals(20, repository.getMoreVideos().size());
    }

    @Test
    public void emptyResultsAreEmptyListsWithoutPaging() {
        assertTrue(repository.searchVideos("qwertyuiop", 0).isEmpty());
        // A search with no hits leaves no token and a zero total, so loadNextPage has nothing to
        // continue.
        assertNull(repository.getNextPageToken());
        assertEquals(0, repository.getTotalResults());
        assertTrue(repository.loadNextPage().isEmpty());
        assertTrue(repository.getCategoryVideos("2").isEmpty()); // Autos: no videos
        // An error answer comes back as an empty list, not an exception.
        assertTrue(repository.getGenreVideos("PLnothing").isEmpty()); // an error answer
        assertTrue(repository.getPlaylists("UCnothing").isEmpty());
        // After the empty and error answers the total still reads 0.
        assertEquals(0, repository.getTotalResults());
    }

    @Test
    public void mapsOneVideoChannelAndPlaylist() {
        VideoObject video = repository.getGenreVideos(BEST_OF_LUMEN).get(0);
        assertEquals("FJors_6ILi8", video.getVideoId());
        assertEquals("Rainy Window Lo-fi Music", video.getTitle());
        assertEquals("Lumen Beats", video.getAuthor());
        assertEquals(LUMEN, video.getChannelId());
        assertEquals("2021-01-08T15:00:00Z", video.getPublishedAt());
        // Duration and view count arrive as plain integers on the object.
        assertEquals(3005, video.getDuration());
        assertEquals(273429, video.getViewCount());
        assertTrue(video.getThumbnailUrl().contains("FJors_6ILi8"));

        ArrayList<ChannelObject> channels = repository.getChannels();
        assertEquals(5, channels.size());
        ChannelObject channel = channels.get(0);
        assertEquals(LUMEN, channel.getId());
        assertEquals("Lumen Beats", channel.getName());
        assertEquals(184000, channel.getSubscriberCount());
        assertEquals(22, channel.getVideoCount());
        assertTrue(channel.getThumbnailUrl().contains("lumen-beats"));
        assertTrue(channel.getBannerUrl().contains("lumen-beats-banner"));

        VideoItem playlist = repository.getPlaylists(LUMEN).get(0);
        assertEquals(BEST_OF_LUMEN, playlist.getId());
        assertEquals("Best of Lumen Beats", playlist.getPlainTitle());
        // For a playlist item, getTitle holds the channel's name and getDuration holds the video
        // count, 24; the playlist's own name is in getPlainTitle.
        assertEquals("Lumen Beats", playlist.getTitle());
        assertEquals(24, playlist.getDuration());
    }
}
