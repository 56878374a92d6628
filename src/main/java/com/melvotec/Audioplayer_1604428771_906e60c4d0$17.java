package com.melvotec;

/**
 * Fills the track info dialog with the fetched track info and shows it.
 */
final class Audioplayer_1604428771_906e60c4d0$17 implements TrackInfoCallback {
	final Audioplayer_1604428771_906e60c4d0 outer;
	final AudioItem audioItem;

	Audioplayer_1604428771_906e60c4d0$17(Audioplayer_1604428771_906e60c4d0 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// removeDialog discards dialog 3 instead of hiding it, so a later showDialog(3) builds it
		// afresh.
		outer.removeDialog(3);
		outer.updateLineAppearance();
		outer.infoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and description cleared to
		// empty strings.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoDescription = trackInfo.description;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoDescription = "";
		}
		// The comment is reset so text from an earlier track does not remain.
		outer.infoComment = "";
		outer.infoLocation = audioItem.url;
		outer.setTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.updateSessionSpinners();
		outer.showDialog(2);
	}
}
