package com.melvotec;

final class Audioplayer_Main$17 implements TrackInfoCallback
{

	Audioplayer_Main$17(Audioplayer_Main activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_Main.endFetch(owner);
		owner.trackTitle = item.title;
		// With no track info, artist, album, year and genre are cleared so values from an earlier
		// item are not shown.
		if(trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
			owner.trackGenre = trackinfo.genre;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackGenre = "";
		}
		// The comment is always cleared; title, description and URL always come from the item, not
		// the track info.
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.trackUrl = item.url;
		Audioplayer_Main.setTrackInfoDialog(owner);
		owner.trackInfoShown = true;
		Audioplayer_Main.updateControls(owner);
		owner.showDialog(2);
	}

	final Audioplayer_Main owner;
	final AudioItem item;
}
