package com.melvotec;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class Audioplayer_1604428771_906e60c4d0$18 implements Runnable {
	final Audioplayer_1604428771_906e60c4d0 outer;
	final AudioItem audioItem;

	Audioplayer_1604428771_906e60c4d0$18(Audioplayer_1604428771_906e60c4d0 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateLineAppearance();
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoDescription = "";
		outer.infoComment = "";
		outer.infoLocation = audioItem.url;
		outer.setTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.updateSessionSpinners();
		outer.showDialog(2);
	}
}
