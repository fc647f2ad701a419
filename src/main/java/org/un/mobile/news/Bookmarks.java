/*
 * Keeps the set of bookmarked item ids in memory and saves bookmarks to two files in the root
 * directory: an RSS 2.0 XML file, and a binary index of 8-byte ids. add and remove change memory
 * only; they record new items in order and flag removals of items already on disk. sync loads the
 * id set on first use, either from the index or by parsing the XML, then calls _syncXml. _syncXml
 * rewrites the XML by streaming the old file through rssReader into a hidden temporary file, which
 * then replaces it. Only one sync runs at a time: later requests are queued, and unlockSync starts
 * the most recently queued one.
 */
package org.un.mobile.news;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.un.rss.RssBreakException;
import org.un.rss.RssFeed;
import org.un.rss.RssItem;
import org.un.rss.RssReader;
import org.un.rss.RssReaderHandler;

public class Bookmarks {
	
	/**
	 * Callback for sync: receives null on success, or the exception that stopped it.
	 */
	public interface SyncResponse {
		void finish(Exception e);
	}

	/**
	 * Ids as callers see them: includes pending additions and excludes pending removals.
	 */
	private final HashSet<Long> itemIds = new HashSet<Long>();
	/**
	 * Addition order, newest last; toAdd holds the items by id, and both are null together when
	 * nothing is pending.
	 */
	private ArrayList<Long> toAddIds = null;
	private HashMap<Long, RssItem> toAdd = null;
	private boolean loaded = false;
	
	/**
	 * Set only when a removed id may already be in the XML file, so the file has to be rewritten.
	 */
	private boolean removeNeeded = false;
	
	/**
	 * True from the start of a sync until unlockSync; while it is true, new sync requests are
	 * queued instead of run.
	 */
	private volatile boolean syncLock = false;
	/**
	 * Waiting requests; null rather than empty when none are waiting.
	 */
	private ArrayList<SyncResponse> queue = null;
	
	private final RssReader rssReader;
	
	public final String root;
	/**
	 * File URL of the XML, passed to rssReader so the bookmarks file is parsed like any feed.
	 */
	public final String url;
	static final String BOOKMARKS_FILENAME = "bookmarks.xml";
	static final String BOOKMARKS_INDEX_FILENAME = "bookmarks.idx";
	static final String BOOKMARKS_ENCODING = "utf-8";

	public Bookmarks(RssReader rssReader, final File rootDir) {
		this.rssReader = rssReader;
		this.root = rootDir.getAbsolutePath();

		String t = "";
		try {
			t = (new File(root+File.separator+BOOKMARKS_FILENAME)).toURI().toURL().toString();
		} catch (MalformedURLException e) {
			MyLog.e("Bookmarks():", e, true);
		}
		this.url = t;
	}

	/**
	 * True until the ids have been loaded, and after that while additions or a disk removal are
	 * pending.
	 */
	public boolean isSyncNeeded() {
		return !loaded || (toAdd != null) || removeNeeded;
	}

	/**
	 * A duplicate id leaves every field unchanged and returns false, so an item is queued for
	 * writing only once.
	 */
	public synchronized boolean add(RssItem item) {
		if(itemIds.add(item.getId())) {
			if(null == toAdd) {
				toAddIds = new ArrayList<>();
				toAdd = new HashMap<>();
			}
			toAddIds.add(item.getId());
			toAdd.put(item.getId(), item);
			if(MyLog.DEBUG) MyLog.v("Bookmarks: add item '"+item+"'");
			return true;
		}
		return false;
	}
	
	/**
	 * Removing a pending addition only drops it from toAdd; e.g. add(7) then remove(7) before a
	 * sync needs no rewrite, because 7 was never written.
	 */
	public synchronized boolean remove(long itemId) {
		if(itemIds.remove(itemId)) {
			boolean b = false;
			if(null != toAdd) {
				// A null result means the id was not pending, so it is already on disk.
				if(null == toAdd.remove(itemId)) b = true;
				// Resets both fields so isSyncNeeded can become false again.
				if(toAdd.size() == 0) { toAdd = null; toAddIds = null; }
			} else b = true;
			// Once set, the flag stays set until _syncXml takes it.
			if(!removeNeeded) removeNeeded = b;
			if(MyLog.DEBUG) MyLog.v("Bookmarks: remove item '"+itemId+"'");
			return true;
		}
		return false;
	}
	
	public synchronized boolean contains(long itemId) {
		return itemIds.contains(itemId);
	}
	
	public int size() {
		return itemIds.size();
	}

	/**
	 * Saved web page for an item, named root/<id>.mht; _syncXml deletes it when the item is
	 * dropped.
	 */
	public String getWebArchiveFileName(RssItem item) {
		return root+File.separator+item.getId()+".mht";
	}
	
	private void lockSync() {
		syncLock = true;
	}
	
	/**
	 * Releases the lock, then runs the last queued request directly; that sync may lock again
	 * straight away.
	 */
	private synchronized void unlockSync() {
		syncLock = false;
		if(null != queue) {
			SyncResponse s = queue.remove(queue.size()-1);
			if(queue.size() == 0) queue = null;
			if(MyLog.DEBUG) MyLog.v("Bookmarks: start sync from queue (queued "+(null != queue ? queue.size() : 0)+")");
			sync(s);
		}
	}

	@SuppressWarnings("javadoc")
	synchronized void sync(final SyncResponse s) {
		if(!isSyncNeeded()) {
			s.finish(null);
			// A request taken from the queue with nothing left to do hands on to the next one.
			if(!syncLock && null != queue) unlockSync();
			return;
		}
		
		if(syncLock) {
			if(null == queue) {
				queue = new ArrayList<SyncResponse>();
			}
			queue.add(s);
			if(MyLog.DEBUG) MyLog.v("Bookmarks: sync locked by other thread. add sync task to queue (queued "+queue.size()+")");
			return;
		}
		else
			lockSync();

		// With no XML file there is nothing to load; _syncXml creates the file.
		if(!loaded) {
			final File xml = new File(root+File.separator+BOOKMARKS_FILENAME);
			if(xml.exists()) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						final File f = new File(root+File.separator+BOOKMARKS_INDEX_FILENAME);
						FileInputStream fis = null;
						FileChannel fc = null;
						try
						{
							// Without an index, the ids are gathered by parsing every item in the
							// XML, and the index is then rebuilt from them.
							if(!f.exists()) { // parse xml
								rssReader.read(url, "en", BOOKMARKS_ENCODING, new RssReaderHandler() {
									// Parse errors are stored here and rethrown in finish, so they
									// take the delete-and-report path.
									private Exception e = null;

									@Override
									public boolean start(RssFeed feed) {
										return false;
									}

									@Override
									public void addItem(RssItem item) throws RssBreakException {
										synchronized (Bookmarks.this) {
											itemIds.add(item.getId());
										}
									}

									@Override
									public void finish(RssFeed feed) {
										try {
											if(null != e) throw e;
											synchronized (Bookmarks.this) {
												writeIndex(f, itemIds);
											}
											if(MyLog.DEBUG) MyLog.v("Bookmarks: re-created index "+f.getAbsolutePath()+" from "+xml.getAbsolutePath()+" "+itemIds.size()+" items");
											loaded = true;
											_syncXml(s);
										}
										catch (Exception e) {
											// Removes a partly written index so the next load
											// parses the XML again.
											f.delete();
											MyLog.e("Bookmarks: error while re-creating index "+f.getAbsolutePath()+" from "+xml.getAbsolutePath(), e);
											s.finish(e);
											unlockSync();
										}
									}

									@Override
									public void finishCache(RssFeed feed) {}

									@Override
									public void error(RssFeed feed, Exception e) {
										this.e = e;
									}									
								});
								return;
							}
							
							fis = new FileInputStream(f);
							fc = fis.getChannel();
							// The index is a flat run of longs; e.g. 24 bytes gives 24/8 = 3 ids.
							int l = (int) f.length();
							ByteBuffer bb = ByteBuffer.allocate(l);
							fc.read(bb);
							fc.close();
							fis.close();
							fis = null;
							((Buffer) bb).flip();
							synchronized (Bookmarks.this) {
								for (int p = 0; p < l; p += Long.SIZE/8)
									itemIds.add(bb.getLong());
							}
							if(MyLog.DEBUG) MyLog.v("Bookmarks: read index "+f.getAbsolutePath()+" "+l/(Long.SIZE/8)+" items");
							// Ids from add() calls made during loading stay in the set alongside
							// the ids read from the index.
							loaded = true;
							_syncXml(s);
							return;
						}
						catch (Exception e) {
							MyLog.e("error while reading index "+f.getAbsolutePath(), e);
							s.finish(e);
							unlockSync();
							return;
						}
						finally {
							// Closes whatever an exception left open; closing the already closed
							// channel again has no effect.
							if (fc != null) try {fc.close();} catch (IOException e) {/**/}
							if (fis != null) try {fis.close();} catch (IOException e) {/**/}
						}					
					}
				})).start();
				return;
			}
			else {
				MyLog.v("Bookmarks: no items in "+xml.getAbsolutePath());
				loaded = true;
			}
		}

		_syncXml(s);
	}

	/**
	 * Takes a snapshot of the pending state and clears it while holding the lock, so changes made
	 * during the write are kept for the next sync. Output order: new items, newest first, then the
	 * old items whose ids are still in the snapshot.
	 */
	private synchronized void _syncXml(final SyncResponse s) {
		if(!isSyncNeeded()) {
			unlockSync();
			s.finish(null);
			return;
		}
		// Removals after this point do not affect this write; the same snapshot is used for the
		// index.
		final HashSet<Long> ids = (HashSet<Long>) itemIds.clone();
		final ArrayList<Long> addedIds = toAddIds;
		final HashMap<Long, RssItem> added = toAdd;
		final boolean removed = removeNeeded;
		toAddIds = null;
		toAdd = null;
		removeNeeded = false;
		final long start = System.currentTimeMillis();
		
		rssReader.read(url, "en", BOOKMARKS_ENCODING, new RssReaderHandler() {
			BufferedWriter bw = null;
			File tmp; // file for writing to (to be renamed to .xml)
			Exception e = null;

			@Override
			public boolean start(RssFeed feed) {
				try {
					File _xml = new File(root+File.separator+BOOKMARKS_FILENAME);
					// On the first save, writes an empty channel and renames it into place, so the
					// reader has a file to parse.
					if(!_xml.exists()) {
						File t = new File(root+File.separator+"."+BOOKMARKS_FILENAME);
						BufferedWriter out = null;
						try {
							out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(t), BOOKMARKS_ENCODING));
							out.write("<?xml version=\"1.0\" encoding=\""+BOOKMARKS_ENCODING+"\" ?>\n<rss version=\"2.0\">\n\n <channel>\n");
							out.write(" </channel>\n</rss>\n\n");
							if(!t.renameTo(_xml)) {
								t.delete();
								throw new IOException("Can't rename " + t.getAbsolutePath() + " to " + _xml.getAbsolutePath()+" while creating");
							}
							if(MyLog.DEBUG) MyLog.v("Bookmarks: created "+_xml.getAbsolutePath());
						} catch(Exception e) {
							MyLog.e("Can't create " + _xml.getAbsolutePath(), e);
							_xml.delete();
							// finish() reports it, once, and releases the lock.
							throw e;
						} finally {
							if(null != out) try { out.close(); } catch (Exception e) {/**/}
						}
					}
					
					// Hidden sibling file; the real XML is replaced only by the rename in finish.
					tmp = new File(root+File.separator+"."+BOOKMARKS_FILENAME);
					bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), BOOKMARKS_ENCODING));
					bw.write("<?xml version=\"1.0\" encoding=\""+BOOKMARKS_ENCODING+"\" ?>\n<rss version=\"2.0\">\n\n <channel>\n");

					if(null != added) {
						// Walking backwards puts the latest addition at the top; e.g. addedIds [3,
						// 8] writes 8 and then 3.
						for (int i = addedIds.size() - 1; i >= 0; --i) {
							RssItem item = added.get(addedIds.get(i));
							// remove() drops the item from toAdd but not from toAddIds, so ids
							// removed before the sync give null here and are skipped.
							if(null != item) {
								item.writeXML(bw);
								if(MyLog.DEBUG) MyLog.v("Bookmarks: item '"+item.getId()+"' ('"+item.getTitle()+"') added at the top");
							}
						}						
					}
				}
				catch (Exception e) {
					this.e = e;
				}
				return false;
			}

			@Override
			public void addItem(RssItem item) throws RssBreakException {
				// After an error, each further item throws RssBreakException instead of being
				// written.
				if(null != e) throw new RssBreakException();
				// An id missing from the snapshot was removed: it is left out of the new file, and
				// its saved page is deleted.
				if(!ids.contains(item.getId()))
				{
					if(MyLog.DEBUG) MyLog.v("Bookmarks: item '"+item+"' ('"+item.getTitle()+"') removed");

					if (FullpageWebClient.isWebArchiveSupported()) {
						final File f = new File(getWebArchiveFileName(item));
						if(f.exists()) {
							f.delete();
							if(MyLog.DEBUG) MyLog.v("Deleted web-archive for " + item.getLink());
						}
					}
				}
				else {
					// Items that start already wrote at the top are skipped, so they are not
					// written twice.
					if(null == added || !added.containsKey(item.getId())) {
						try {
							item.writeXML(bw);
						}
						catch (Exception e) {
							this.e = e;
						}
					}
				}
			}

			@Override
			public void finish(RssFeed feed) {
				// Deletes the temporary file and puts the snapshot back into the pending state so
				// a later sync retries it.
				if(null != e) {
					MyLog.e("Bookmarks not synced", e);
					if(null != bw) {
						try { bw.close(); } catch (Exception e1) {/**/}
						tmp.delete();
					}
					synchronized (Bookmarks.this) {
						if(null != toAdd) {
							if(null != added) {
								toAdd.putAll(added);
								// Older additions go in front of ones made during this sync; e.g.
								// snapshot [3] with new [9] gives [3, 9].
								toAddIds.addAll(0, addedIds);
							}
						} else
						{
							toAdd = added;
							toAddIds = addedIds;
						}
						
						if(removed) removeNeeded = true;
					}
					// The lock is released before the callback, so a queued sync may start first.
					unlockSync();
					s.finish(e);
					return;
				}					

				if(null != bw) {
					try {
						bw.write(" </channel>\n</rss>\n\n");
						bw.close();
						File xml = new File(root+File.separator+BOOKMARKS_FILENAME);
						if(!tmp.renameTo(xml)) {
							tmp.delete();
							throw new IOException("Can't rename " + tmp.getAbsolutePath() + " to " + xml.getAbsolutePath());
						}
						// The index is written from the same snapshot, and only after the XML
						// rename has succeeded.
						writeIndex(new File(root+File.separator+BOOKMARKS_INDEX_FILENAME), ids);
						if(MyLog.DEBUG) MyLog.v(BOOKMARKS_FILENAME+" synced. "+ids.size()+" items  "+String.format("%.3f", (((double)(System.currentTimeMillis() - start))/1000d)));
						unlockSync();
						s.finish(null);
					}
					catch (Exception e) {
						this.e = e;
						// Write, rename or index failures go through the error branch so pending
						// changes are restored and the old file is kept.
						finish(feed);
					}
				}
			}

			@Override
			public void error(RssFeed feed, Exception e) {
				this.e = e;
			}

			@Override
			public void finishCache(RssFeed feed) {}
		});
	}
	
	/**
	 * Writes each id as an 8-byte big-endian long, in HashSet order, into a memory-mapped file
	 * named f plus "." and then renames it over f. The mapped size is count × 8 bytes, e.g. 3 ids
	 * gives 24 bytes; an empty set gives a zero-length file, which loads as no ids.
	 */
	private static void writeIndex(File f, HashSet<Long> ids) throws Exception {
		File t = new File(f.getAbsolutePath()+".");
		t.createNewFile();
		RandomAccessFile raf = null;
		FileChannel fc = null;
		try {
			raf = new RandomAccessFile(t, "rw");
			fc = raf.getChannel();
			ByteBuffer out = fc.map(FileChannel.MapMode.READ_WRITE, 0, (long) ids.size() * (Long.SIZE/8));
			for (Long item_id : ids) 
				out.putLong(item_id.longValue());
		}
		finally {
			if(null != fc) try { fc.close(); } catch (Exception e1) {/**/}
			if (raf != null) try {raf.close();} catch (IOException e) {/**/}
		}
		if(!t.renameTo(f)) {
			t.delete();
			throw new IOException("Can't rename " + t.getAbsolutePath() + " to " + f.getAbsolutePath());
		}
	}
	
}
