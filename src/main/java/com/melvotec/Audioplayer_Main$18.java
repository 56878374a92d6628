package com.melvotec;

final class Audioplayer_Main$18 implements Runnable
{

	Audioplayer_Main$18(Audioplayer_Main activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_Main.endFetch(owner);
		// This fills the same fields as the track info callback, but with every tag field blank.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackGenre = "";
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
