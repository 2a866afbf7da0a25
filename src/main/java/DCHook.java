/*
 * Drives a game's startup and per-frame loop: two timed splash images, then a six-step load with a
 * progress bar, then the decoded layer's screens and menus. update() is a state machine that does
 * one piece of work per call and returns, and render() and handleInput() read the same flags to
 * decide what to draw and whether to accept keys. After loading, mainLayer becomes the pending
 * layer, and update() swaps it in as the active layer at the start of the next frame. While the
 * active layer is in phase 3, update() decodes its resources, cursors and menus in time-boxed
 * slices, then drains the image queue and waits briefly before advancing phases.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class shows loading component (progress bar), updating, rendering and main key input
 */
public class DCHook extends GameMidlet
{

	/**
	 * Layer built in load step 3 and handed to pendingLayer once every load step has run.
	 */
	private TileMapDecoder mainLayer;
	/**
	 * Layer that update, render, input and state changes act on; it stays null until loading
	 * completes.
	 */
	private TileMapDecoder activeLayer;
	/**
	 * Requested layer; update copies it into activeLayer at the start of each post-load frame, so
	 * a change takes effect on the following update.
	 */
	private TileMapDecoder pendingLayer;
	private boolean loaded;
	/**
	 * Milliseconds accumulated for the current splash; it is reset to zero when each splash
	 * starts.
	 */
	private int elapsedTime = 0;
	/**
	 * A splash ends on the first update where elapsedTime exceeds this; at 50 ms per update that
	 * is the 37th accumulating call, at 1850 ms.
	 */
	private static int SPLASH_ONE_DURATION = 1800;
	private boolean showSplashOne;
	private boolean splashOneDone;
	private Image splashImageOne;
	private static int SPLASH_TWO_DURATION = 1500;
	private boolean showSplashTwo;
	private boolean splashTwoDone;
	private Image splashImageTwo;
	private boolean loading;
	private int loadStepCount;
	private int loadStep;
	/**
	 * Layer progress polled after loading; once progress() returns -1 it is no longer polled, and
	 * render stops drawing the bar.
	 */
	private int loadProgress;
	private OutlinedFont textStyle;
	private OutlinedFont highlightStyle;
	private OutlinedFont selectStyle;

	/**
	 * Advances exactly one stage per call and returns, in this order: splash one, splash two, load
	 * steps, then the layer. Any exception is printed and swallowed, so a failing frame does not
	 * stop later frames.
	 */
	public final void update(int delta) {
		try {
			// The first call only loads the image and starts the timer; timing begins on the next
			// call.
			if (!splashOneDone && !this.showSplashOne) {
				this.elapsedTime = 0;
				this.splashImageOne = Display2.getImage(65536);
				this.showSplashOne = true;
				return;
			}

			if (this.showSplashOne) {
				elapsedTime += delta;
				if (elapsedTime > SPLASH_ONE_DURATION) {
					this.showSplashOne = false;
					splashOneDone = true;
				}
				return;
			}

			if (!splashTwoDone && !showSplashTwo) {
				this.elapsedTime = 0;
				this.splashImageTwo = Display2.getImage(65537);
				this.showSplashTwo = true;
				return;
			}

			if (showSplashTwo) {
				elapsedTime += delta;
				if (elapsedTime > SPLASH_TWO_DURATION) {
					this.showSplashTwo = false;
					splashTwoDone = true;
				}
				return;
			}

			// Loading takes loadStepCount + 2 calls: one to initialise the counters, one per step,
			// and one to mark loading as complete.
			if (!loaded) {
				if (!this.loading) {
					this.loadStepCount = 6;
					loadStep = 0;
					loading = true;
					return;
				}

				// one loading step per frame so the progress bar can be drawn in between
				if (this.loadStep < loadStepCount) {
					switch (this.loadStep) {
						case 0:
							ImageCache.initialize();
							break;
						case 1:
							initStyles();
							break;
						case 2: {
							FrameSet[] firstFrames = ImageCache.loadAllFrames(new int[]{-1, -1, -1});
							FrameSet[] secondFrames = ImageCache.loadAllFrames(new int[]{-1, -1, -1});
							new AnimationPlayer(firstFrames, true);
							new AnimationPlayer(secondFrames, true);
							break;
						}
						case 3:
							mainLayer = new TileMapDecoder(65546, new GameScreen(this, selectStyle, textStyle, highlightStyle));
							break;
						case 4: {
							// Each entry is 11 bytes: id (1), value (4), cache flag (1), image id
							// (4), flags (1); an image id of -1 registers the entry without an
							// image.
							byte[] entries = Display2.getResourceBytes(1441817);
							int length = entries.length;
							int offset = 0;

							while (offset < length) {
								byte entryId = entries[offset++];
								int value = TileMapDecoder.readInt(entries, offset);
								offset += 4;
								// A cache flag of 1 takes the image from ImageCache; any other
								// value loads it through Display2.
								boolean fromCache = entries[offset++] == 1;
								int imageId = TileMapDecoder.readInt(entries, offset);
								offset += 4;
								byte flags = entries[offset++];
								Image image = null;
								if (imageId != -1) {
									if (fromCache) {
										image = ImageCache.getImage(imageId);
									} else {
										image = Display2.getImage(imageId);
									}
								}

								Display2.registerCommand(entryId, value, image, flags);
							}
							break;
						}
						case 5:
							for (int i = 0; i < ImageCache.getQueueSize(); i++) {
								ImageCache.loadNextQueued();
							}
							break;
						default:
							break;
					}

					loadStep++;
					return;
				}

				// Clearing loading re-enables input and state changes, and handing over mainLayer
				// lets the next update activate it.
				this.loaded = true;
				loading = false;
				pendingLayer = this.mainLayer;
				onLoadComplete();
				return;
			}

			// The tween clock only advances after loading, so tweens do not run during splashes or
			// the load.
			TweenAnimator.clock += delta;
			if (pendingLayer != activeLayer) {
				activeLayer = pendingLayer;
			}

			if (activeLayer != null) {
				TileMapDecoder layer = activeLayer;
				layerUpdate: {
					// Any non-zero phase suppresses the timer update, but only phase 3 leaves
					// early; other phases fall through to the normal screen update below.
					if (layer.phase != 0) {
						GameMidlet.skipTimerUpdate = true;
						if (layer.phase == 3) {
							if (layer.doneWork < layer.totalWork) {
								// decode in slices of at most 50 ms per frame
								long startTime = System.currentTimeMillis();
								int spent;

								do {
									if (layer.queueLoading) {
										ImageCache.loadNextQueued();
									} else {
										int step;
										// doneWork indexes one flat sequence: resource steps
										// first, then cursor steps, then menus. With 3 resource
										// steps and 2 cursor steps, doneWork 6 gives cursorStep 3
										// and menuIndex 1.
										if ((step = layer.doneWork) < layer.resourceStepCount) {
											byte stage = layer.cursorStages[layer.cursor];
											layer.eventSink.loadResourceStep(stage, step);
										} else {
											int cursorStep;
											if ((cursorStep = step - layer.resourceStepCount) < layer.cursorStepCount) {
												layer.eventSink.loadCursorStep(layer.cursor, cursorStep);
											} else {
												int menuIndex = cursorStep - layer.cursorStepCount;
												short menuId = layer.menuIds[menuIndex];
												if (TileMapDecoder.decodeCache == null) {
													TileMapDecoder.decodeCache = new Hashtable<>();
												}

												byte[] data = layer.data;
												// Menu record layout: item count, two layout bytes,
												// style, 4-byte title text id, one image set, title
												// anchor, two (command, target) byte pairs, then the
												// items.
												int pos = layer.rowOffsets[menuId];
												byte itemCount = data[pos++];
												Vector targets = new Vector<>();
												Image[][] images = new Image[1][];
												AnimationPlayer[] players = new AnimationPlayer[1];
												byte layoutFirst = data[pos++];
												byte layoutSecond = data[pos++];
												ScrollMenu menu = new ScrollMenu();
												layer.eventSink.configureMenu(menuId, menu, 0);
												layer.eventSink.setMenuLayout(menu, layoutFirst, itemCount, layoutSecond);
												byte style = data[pos++];
												layer.eventSink.setMenuStyle(menu, style);
												int titleTextId = TileMapDecoder.readInt(data, pos);
												pos += 4;
												String title = layer.eventSink.getText(menuId, titleTextId, -1);
												pos = TileMapDecoder.loadImages(data, pos, 1, images, players);
												Image titleImage = images[0] == null ? null : images[0][0];
												AnimationPlayer titlePlayer = players[0];
												byte titleAnchor = data[pos++];
												if (title != null || titlePlayer != null || titleImage != null) {
													if (titlePlayer != null) {
														layer.eventSink.setMenuTitleAnimation(menu, title, titlePlayer, titleAnchor);
													} else {
														layer.eventSink.setMenuTitleImage(menu, title, titleImage, titleAnchor);
													}
												}

												byte firstCommand = data[pos++];
												int firstTarget;
												// The target is masked to 0–255 so that the byte
												// 0xFF compares equal to 255, meaning no target;
												// without the mask it would read as -1.
												if ((firstTarget = data[pos++] & 0xff) != 255) {
													targets.addElement(new Integer(firstCommand));
													targets.addElement(new Integer(firstTarget));
												}
												layer.eventSink.setMenuCommand(menu, firstCommand, 0);

												byte secondCommand = data[pos++];
												int secondTarget;
												if ((secondTarget = data[pos++] & 0xff) != 255) {
													targets.addElement(new Integer(secondCommand));
													targets.addElement(new Integer(secondTarget));
												}
												layer.eventSink.setMenuCommand(menu, secondCommand, 1);

												// Each item starts with a type byte. Types 0 and 4
												// add plain items, 1 adds a choice item whose choice
												// images count equals its choice count, and 2 adds a
												// range item.
												for (int item = 0; item < itemCount; item++) {
													byte itemType;
													switch (itemType = data[pos++]) {
														case 0: {
															int textId = TileMapDecoder.readInt(data, pos);
															pos += 4;
															String text = layer.eventSink.getText(menuId, textId, item);
															pos = TileMapDecoder.loadImages(data, pos, 3, images, players);
															Image[] itemImages = images[0];
															AnimationPlayer itemPlayer = players[0];
															short target = TileMapDecoder.toShortValue(data[pos++]);
															layer.eventSink.addMenuItem(menuId, menu, item, itemType, text, itemPlayer, itemImages, target);
															break;
														}
														case 1: {
															int textId = TileMapDecoder.readInt(data, pos);
															pos += 4;
															String text = layer.eventSink.getText(menuId, textId, item);
															int choicePos = TileMapDecoder.loadImages(data, pos, 4, images, players);
															Image[] itemImages = images[0];
															AnimationPlayer itemPlayer = players[0];
															byte choiceCount;
															String[] choices = new String[choiceCount = data[choicePos++]];
															for (int choice = 0; choice < choiceCount; choice++) {
																int choiceTextId = TileMapDecoder.readInt(data, choicePos);
																choicePos += 4;
																choices[choice] = layer.eventSink.getText(menuId, choiceTextId, item);
															}

															pos = TileMapDecoder.loadImages(data, choicePos, choiceCount, images, players);
															Image[] choiceImages = images[0];
															AnimationPlayer choicePlayer = players[0];
															short target = TileMapDecoder.toShortValue(data[pos++]);
															layer.eventSink.addChoiceItem(menuId, menu, item, text, itemPlayer, itemImages, choices, choicePlayer, choiceImages,
																	target);
															break;
														}
														case 2: {
															int textId = TileMapDecoder.readInt(data, pos);
															pos += 4;
															String text = layer.eventSink.getText(menuId, textId, item);
															pos = TileMapDecoder.loadImages(data, pos, 4, images, players);
															Image[] itemImages = images[0];
															AnimationPlayer itemPlayer = players[0];
															int rangeFrom = data[pos++] & 0xff;
															int rangeTo = data[pos++] & 0xff;
															short target = TileMapDecoder.toShortValue(data[pos++]);
															layer.eventSink.addRangeItem(menuId, menu, item, text, itemPlayer, itemImages, rangeFrom, rangeTo, target);
															break;
														}
														// Adds no item but still advances pos past its
														// bytes, so the following items stay aligned.
														case 3:
															pos += 9;
															pos = TileMapDecoder.loadImages(data, pos, 3, images, players);
															pos += 2;
															break;
														case 4: {
															int textId = TileMapDecoder.readInt(data, pos);
															pos += 4;
															String text = layer.eventSink.getText(menuId, textId, item);
															pos = TileMapDecoder.loadImages(data, pos, 1, images, players);
															Image[] itemImages = images[0];
															AnimationPlayer itemPlayer = players[0];
															layer.eventSink.addMenuItem(menuId, menu, item, 1, text, itemPlayer, itemImages, -1);
															break;
														}
														default:
															break;
													}
												}

												layer.eventSink.configureMenu(menuId, menu, 1);
												layer.eventSink.finishMenu(menu);
												menu.focusItem(0);
												// The finished menu is stored at the menu id's slot,
												// and its command/target pairs are flattened into
												// slotLists for the lookup in the screen update.
												layer.tiles[menuId] = menu;
												if (targets.size() > 0) {
													short[] slots = new short[targets.size()];
													for (int k = 0; k < targets.size(); k++) {
														slots[k] = (short) ((Integer) targets.elementAt(k)).intValue();
													}
													layer.slotLists[menuId] = slots;
												}
											}
										}
									}

									layer.doneWork++;
									spent = (int) (System.currentTimeMillis() - startTime);
								} while (layer.doneWork < layer.totalWork && spent < 50);
								break layerUpdate;
							}

							int queueSize;
							// Once decoding ends with images still queued, the same sliced loop is
							// reused to drain the queue, with doneWork reset and totalWork set to
							// the queue size.
							if (!layer.queueLoading && (queueSize = ImageCache.getQueueSize()) > 0) {
								layer.doneWork = 0;
								layer.totalWork = queueSize;
								layer.queueLoading = true;
								break layerUpdate;
							}

							long now = System.currentTimeMillis();
							// Records the time of the first frame that finds all work done;
							// runPhases runs only after 150 ms have passed since then.
							if (!layer.finished) {
								layer.finished = true;
								layer.finishedTime = now;
							}

							boolean ready;
							if ((int) (now - layer.finishedTime) < 150) {
								ready = false;
							} else {
								layer.finished = false;
								ready = true;
							}

							if (ready) {
								layer.runPhases();
							}
							break layerUpdate;
						}
					} else if (layer.cursor != -1) {
						GameMidlet.skipTimerUpdate = true;
						layer.planMove();
						break layerUpdate;
					}

					layer.applyStep(layer.eventSink.updateScreen(layer.prevIndex, delta));
					if (layer.currentTile != null) {
						int[] result = layer.currentTile.update(delta);
						// Stores the menu's focused index per screen so that it can be restored
						// for that screen later.
						layer.focusIndexes[layer.prevIndex] = (byte) layer.currentTile.focusedIndex;
						if (result != null) {
							// result[0] == 1 applies result[1] directly as a step. result[0] == 0
							// treats result[1] as a command looked up in this screen's pairs, and
							// every matching pair applies its target.
							if (result[0] == 1) {
								layer.applyStep(result[1]);
							} else if (result[0] == 0) {
								boolean handled = false;
								short[] slots;
								if ((slots = layer.slotLists[layer.prevIndex]) != null) {
									int k = 0;

									while (k < slots.length) {
										short command = slots[k++];
										short target = slots[k++];
										if (command == result[1]) {
											layer.applyStep(target);
											handled = true;
										}
									}
								}

								if (!handled) {
									int command = result[1];
									// An unmatched command whose entry type is 2 falls back to
									// step -3; -1 means no command.
									if (command != -1 && Display2.getEntryType(command) == 2) {
										layer.applyStep(-3);
									}
								}
							}
						}
					}
				}

				if (loadProgress != -1) {
					loadProgress = activeLayer.progress();
				}
			}
		} catch (Exception e) {
			System.out.println("*** logic Exception ***");
			e.printStackTrace();
		}

	}

	// The game has booted (fonts and commands are loaded): the trial gate may show its screens now.
	private void onLoadComplete() {
		Display2.startTrial();
	}

	/**
	 * Builds the three outlined fonts and makes them the ScrollMenu defaults for title, items and
	 * hints; menus built later pick them up, which is why this runs at load step 1.
	 */
	private void initStyles() {
		try {
			Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			Font smallBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Font mediumBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			textStyle = new OutlinedFont(smallFont, 0, -1);
			highlightStyle = new OutlinedFont(smallBoldFont, 16777215, 0);
			selectStyle = new OutlinedFont(mediumBoldFont, 16776960, 0);
			ScrollMenu.defaultTitleFont = selectStyle;
			ScrollMenu.defaultItemFont = textStyle;
			ScrollMenu.defaultHintFont = highlightStyle;
		} catch (Exception e) {
		}

	}

	/**
	 * Splash two returns before anything else is drawn. During splash one, loading is false and
	 * activeLayer is null, so only the splash image is drawn.
	 */
	public final void render(Graphics graphics) {
		try {
			if (showSplashOne) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
				graphics.drawImage(splashImageOne, Display2.getScreenWidth() / 2, Display2.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (showSplashTwo) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
				if (splashImageTwo != null) {
					graphics.drawImage(splashImageTwo, Display2.getScreenWidth() / 2, Display2.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				}

				return;
			}

			if (loading) {
				// The load fills the first half of the bar: with 6 steps, step 3 gives 3 * 50 / 6
				// = 25 percent.
				drawProgress(graphics, loadStep * 50 / loadStepCount);
				return;
			}

			if (activeLayer != null) {
				if (loadProgress != -1) {
					// Layer progress fills the second half: loadProgress 60 gives 50 + 30 = 80
					// percent.
					drawProgress(graphics, 50 + (loadProgress >> 1));
					return;
				}

				TileMapDecoder layer = activeLayer;
				// While the layer is between phases, only the transition is drawn, with the
				// layer's progress passed in.
				if (layer.isMidPhase()) {
					layer.eventSink.renderTransition(graphics, layer.progress());
					return;
				}

				layer.eventSink.renderScreen(layer.prevIndex, graphics);
				if (layer.currentTile != null) {
					layer.eventSink.renderMenu(layer.prevIndex, graphics, layer.currentTile);
				}
			}
		} catch (Exception e) {
			System.out.println("*** render Exception ***");
			e.printStackTrace();
		}

	}

	/**
	 * Keys are dropped during loading and while the layer is in any phase other than 0 or 5.
	 * Otherwise the current menu gets the key before the screen's event sink.
	 */
	public final void handleInput(int keyCode, int eventType) {
		try {
			if (loading) {
				return;
			}

			if (activeLayer != null) {
				TileMapDecoder layer = activeLayer;
				boolean busy = layer.phase != 0 && layer.phase != 5;

				if (!busy) {
					if (layer.currentTile != null) {
						layer.currentTile.handleKeyEvent(keyCode, eventType);
					}

					if (layer.eventSink != null) {
						layer.eventSink.handleKey(layer.prevIndex, keyCode, eventType);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("*** keyEventOccurred Exception ***");
			e.printStackTrace();
		}

	}

	/**
	 * Ignored while loading or before a layer is active. State 1 resets menu scrolling and clears
	 * pending input unless the layer is mid-phase, and state 5 asks the sink to redraw.
	 */
	public final void setState(int state) {
		if (loading) {
			return;
		}

		if (activeLayer != null) {
			if (state == 1) {
				TileMapDecoder layer;
				if (!(layer = activeLayer).isMidPhase()) {
					if (layer.currentTile != null) {
						layer.currentTile.scrollDirection = 0;
					}

					layer.eventSink.clearInput();
				}
				return;
			}

			if (state == 5) {
				activeLayer.eventSink.redraw();
			}
		}

	}

	/**
	 * Draws a centred outlined bar on a white screen, and percent scales the inner fill.
	 */
	private static void drawProgress(Graphics graphics, int percent) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
		// Sizes are scaled from a 176×208 reference: on that screen the bar is 88 wide and 8 high,
		// and its height never drops below 5.
		int barWidth = Display2.getScreenWidth() * 88 / 176;
		int barHeight;
		if ((barHeight = (Display2.getScreenHeight() << 3) / 208) < 5) {
			barHeight = 5;
		}

		// The shift binds after the subtraction, so this centres the bar: on 176×208 that gives x
		// = 44 and y = 100.
		int x = Display2.getScreenWidth() - barWidth >> 1;
		int y = Display2.getScreenHeight() - barHeight >> 1;
		// The fill is inset by 2 pixels on each side: at 50 percent on the reference screen it is
		// 84 * 50 / 100 = 42 pixels wide.
		int fillWidth = (barWidth - 4) * percent / 100;
		graphics.setColor(0);
		graphics.drawRect(x, y, barWidth - 1, barHeight - 1);
		graphics.fillRect(x + 2, y + 2, fillWidth, barHeight - 4);
	}
}
