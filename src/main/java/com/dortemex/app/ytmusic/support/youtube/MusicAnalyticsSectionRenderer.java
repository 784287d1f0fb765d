/*
 * Models one analytics section as Jackson binds it from JSON, ignoring unknown properties, and
 * turns its entries into domain objects. Content holds three lists of ContentData subclasses
 * (Artist, Track, Video), and each exposes its own view list through the shared views() method.
 * View.convert maps one entry to a domain Content based on a MediaType, and HeroMetadata.convert
 * builds a Hero with a rewritten banner URL. Lombok generates the getters, equality and toString
 * methods.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.dortemex.app.ytmusic.domain.Hero;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.Thumbnail;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class MusicAnalyticsSectionRenderer implements Serializable {
	private static final long serialVersionUID = 6319821785797487439L;

	@Setter
	private Content content;

	@Getter
	@Setter
	@ToString
	@EqualsAndHashCode
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Content implements Serializable {
		private static final long serialVersionUID = -3590588228736928028L;

		private PerspectiveMetadata perspectiveMetadata;
		/**
		 * Each list holds a different ContentData subclass, so callers can read any of them
		 * through views() without knowing which JSON key the list came from.
		 */
		private List<Artist> artists;
		private List<Track> trackTypes;
		private List<Video> videos;

		@Getter
		@Setter
		@ToString
		@EqualsAndHashCode
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class HeroMetadata implements Serializable {
			private static final long serialVersionUID = -3928587478759262940L;

			private String title;
			private String subTitle;
			private long viewCount;
			private String heroBannerImageUrl;

			/**
			 * Copies the fields as they are, then rewrites the banner URL; heroBannerImageUrl must
			 * be non-null, because startsWith is called on it.
			 */
			public Hero convert() {
				Hero hero = new Hero();
				hero.setTitle(title);
				hero.setSubTitle(subTitle);
				hero.setViewCount(viewCount);
				String bannerImgUrl = heroBannerImageUrl.startsWith("http")
						? heroBannerImageUrl : "https:" + heroBannerImageUrl;

				if (bannerImgUrl.endsWith("/photo.jpg")) {
					bannerImgUrl = bannerImgUrl.substring(0, bannerImgUrl.lastIndexOf("/photo.jpg"));
					bannerImgUrl = bannerImgUrl.substring(0, bannerImgUrl.lastIndexOf("/")) + "/photo.jpg";
				} else {
					int delimIdx = bannerImgUrl.lastIndexOf("=");
					if (delimIdx > -1) {
						bannerImgUrl = bannerImgUrl.substring(0, delimIdx);
					}
				}

				hero.setHeroBannerImageUrl(bannerImgUrl);
				return hero;
			}
		}

		@Getter
		@Setter
		@ToString
		@EqualsAndHashCode
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class View implements Serializable {
			private static final long serialVersionUID = 9216319518061362858L;

			private String id;
			private String name;
			private long viewCount;
			/**
			 * The JSON keys carry an "is" prefix, so they are bound to the boolean fields by
			 * explicit names.
			 */
			@JsonProperty("isLaunched") private boolean launched;
			@JsonProperty("isAvailable") private boolean available;
			private Thumb thumbnail;

			private String encryptedVideoId;
			private String title; // video title
			private int videoDuration;

			private String channelId;
			private String channelName;
			private String artistId;
			private String artistName;

			private ChartEntryMetadata chartEntryMetadata;

			/**
			 * Copies the raw fields one-to-one, then fills videoId and videoTitle, chart positions
			 * and thumbnails based on mediaType and on which nested objects are present.
			 */
			public com.dortemex.app.ytmusic.domain.Content convert(MediaType mediaType) {
				com.dortemex.app.ytmusic.domain.Content content = new com.dortemex.app.ytmusic.domain.Content();
				content.setId(id);
				content.setName(name);
				content.setViewCount(viewCount);
				content.setLaunched(launched);
				content.setAvailable(available);

				content.setEncryptedVideoId(encryptedVideoId);
				content.setTitle(title);
				content.setVideoDuration(videoDuration);

				content.setChannelId(channelId);
				content.setChannelName(channelName);
				content.setArtistId(artistId);
				content.setArtistName(artistName);

				// Tracks take the video id from encryptedVideoId and the title from name, while
				// videos use id and title; for any other type, videoId and videoTitle are left
				// unset.
				if (mediaType.isTrack()) {
					content.setVideoId(encryptedVideoId);
					content.setVideoTitle(name);
				} else if (mediaType.isVideo()) {
					content.setVideoId(id);
					content.setVideoTitle(title);
				}

				// Chart position fields stay at their Content defaults when the entry has no
				// chart metadata.
				if (chartEntryMetadata != null) {
					content.setCurrentPosition(chartEntryMetadata.getCurrentPosition());
					content.setPreviousPosition(chartEntryMetadata.getPreviousPosition());
					content.setPercentViewsChange(chartEntryMetadata.getPercentViewsChange());
					content.setPeriodsOnChart(chartEntryMetadata.getPeriodsOnChart());
				}

				// Thumbnails are only copied for artists, and only when the list is non-null and
				// non-empty; otherwise the Content thumbnails are never set.
				if (mediaType.isArtist() && thumbnail != null) {
					List<Thumb.ThumbInfo> thumbnails = thumbnail.getThumbnails();
					if (thumbnails != null && !thumbnails.isEmpty()) {
						List<Thumbnail> thumbs = new ArrayList<>();

						for (Thumb.ThumbInfo thumbInfo : thumbnails) {
							Thumbnail thumb = new Thumbnail();

							String photoUrl = thumbInfo.getUrl();
							// Each thumbnail URL must be non-null; it gets the same "https:"
							// prefix and "="-suffix trimming as the hero banner.
							if (!photoUrl.startsWith("http")) {
								photoUrl = "https:" + photoUrl;
							}

							int delimIdx = photoUrl.lastIndexOf("=");
							if (delimIdx > -1) {
								photoUrl = photoUrl.substring(0, delimIdx);
							}

							thumb.setUrl(photoUrl);

							thumbs.add(thumb);
						}

						content.setThumbnails(thumbs);
					}
				}

				return content;
			}
		}

		@Getter
		@ToString
		@EqualsAndHashCode
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static abstract class ContentData implements Serializable {
			private static final long serialVersionUID = -3653368269868579725L;

			private String listType;
			private HeroMetadata heroMetadata;

			public void setListType(String listType) {
				this.listType = listType;
			}

			public void setHeroMetadata(HeroMetadata heroMetadata) {
				this.heroMetadata = heroMetadata;
			}

			/**
			 * Returns the subclass's list field as is, so the result is null when the JSON had no
			 * such array.
			 */
			public abstract List<View> views();
		}

		@Getter
		@ToString
		@EqualsAndHashCode
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Artist extends ContentData {
			private static final long serialVersionUID = -3029073884487363609L;

			private List<View> artistViews;

			public void setArtistViews(List<View> artistViews) {
				this.artistViews = artistViews;
			}

			@Override
			public List<View> views() {
				return artistViews;
			}
		}

		@Getter
		@ToString
		@EqualsAndHashCode
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Track extends ContentData {
			private static final long serialVersionUID = 8871068966948190143L;

			private List<View> trackViews;

			public void setTrackViews(List<View> trackViews) {
				this.trackViews = trackViews;
			}

			@Override
			public List<View> views() {
				return trackViews;
			}
		}

		@Getter
		@ToString
		@EqualsAndHashCode
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class Video extends ContentData {
			private static final long serialVersionUID = 3737765455510377008L;

			private List<View> videoViews;

			public void setVideoViews(List<View> videoViews) {
				this.videoViews = videoViews;
			}

			@Override
			public List<View> views() {
				return videoViews;
			}
		}
	}
}
