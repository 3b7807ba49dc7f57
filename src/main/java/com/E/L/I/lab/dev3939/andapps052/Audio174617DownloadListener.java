/*
 * Carries one item from the point a metadata download starts to the point it ends, so
 * Audio174617.showTrackInfo receives both the item and its TrackInfo2. The item and outer
 * references are fixed at construction.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174617DownloadListener implements com.E.L.I.lab.dev3939.andapps052.MetadataFetchTask.DownloadListener {

			final com.E.L.I.lab.dev3939.andapps052.AudioItem item;
			final Audio174617 outer;

			Audio174617DownloadListener(Audio174617 outer, AudioItem audioitem)
			{
				this.outer = outer;item = audioitem;
			}
		
			@Override
			public final void onTrackInfo(com.E.L.I.lab.dev3939.andapps052.TrackInfo2 metadata)
			{
				outer.showTrackInfo(item, metadata);
			}

			@Override
			public final void onError(String url, int id)
	    	    	{
	    	    		// Ids -3 and -1 both record the URL. Every other id is ignored.
	    	    		switch (id)
	    	    		{
	    	    		case -3:
	    			case -1:
						// A later matching error overwrites this field.
						outer.lastBadHtml = url;
				}
			}

		}
