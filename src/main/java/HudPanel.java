/*
 * Draws the bottom-of-screen HUD for the active party member: portrait, HP/MP/EXP bars, level and
 * stat digits, quick-slot icons, a scrolling info ticker and a pickup banner. The constructor
 * loads the image sheets once and picks skill or missile icons from WorldMap.mapStage and
 * GameCanvas.stage. On each frame, paint reads party, quick-slot and item state from GameCanvas
 * and the parent. update scrolls the ticker text built from the story scheme's infoRows, drawing
 * each piece through drawLine. Both update and paint return early while the story scheme is
 * active.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudPanel {

	GameCanvas parent;
	/**
	 * Read once from GameCanvas.graphics in the constructor, so every draw call here goes to that
	 * object.
	 */
	Graphics graphics;
	/**
	 * Built only on the frame when pickupBannerTicks equals 10, then redrawn unchanged while the
	 * counter runs down.
	 */
	String bannerText;

	/**
	 * Loaded only when mapStage is 0, and paint indexes it only on that path; otherwise it stays
	 * null.
	 */
	Image[] im_skillIcon;
	Image[] im_infoUI;
	/**
	 * Loaded only when mapStage is not 0 and stage is 2, matching the only branch of paint that
	 * reads it.
	 */
	Image[] im_missileIcon;
	/**
	 * Index 0 is the normal slot frame and index 1 the overlay drawn over a slot that cannot be
	 * used right now; they are frames 0 and 6 of the uiBase sheet.
	 */
	Image[] im_slotFrame;
	Image[] im_charUI;
	/**
	 * Icons for item quick slots 4 and 5, set only in the constructor; an entry stays null when
	 * its slot holds -1.
	 */
	Image[] im_slotItemIcon;
	/**
	 * Scratch reference for sheets that are only partly kept; cleared at the end of the
	 * constructor.
	 */
	Image[] im_loadedImages;

	/**
	 * Reduced modulo 2 in paint before use and then incremented, so it alternates 0 and 1 and the
	 * status icons blink every other frame.
	 */
	int timer;
	String labels[];

	/**
	 * Ticker position from 0 to 59; the text is drawn only while it is below 50, so it shows for
	 * 50 of every 60 unpaused updates.
	 */
	int scroll;

	public HudPanel(GameCanvas parent) {
		this.parent = parent;
		graphics = GameCanvas.graphics;
		im_infoUI = GameCanvas.loadImageSheet( "infoUI" );
		im_charUI = GameCanvas.loadImageSheet( "charUI" );

		// Both face slots are cleared first, so only the current stage's face from heroFace stays
		// referenced.
		parent.iconImages[ 0 ] = null;
		parent.iconImages[ 1 ] = null;
		im_loadedImages = GameCanvas.loadImageSheet( "heroFace" );
		parent.iconImages[ WorldMap.mapStage ] = im_loadedImages[ WorldMap.mapStage ];
		im_loadedImages = GameCanvas.loadImageSheet( "uiBase" );
		im_slotFrame = new Image[ 2 ];
		im_slotFrame[ 0 ] = im_loadedImages[ 0 ];
		im_slotFrame[ 1 ] = im_loadedImages[ 6 ];
		im_slotItemIcon = new Image[ 2 ];
		// Slots 4 and 5 are item slots, and -1 marks an empty slot.
		if( parent.quickSlots[ 4 ] > -1 ) {
			im_slotItemIcon[ 0 ] = GameCanvas.itemImage( parent.quickSlots[ 4 ] );
		}
		if( parent.quickSlots[ 5 ] > -1 ) {
			im_slotItemIcon[ 1 ] = GameCanvas.itemImage( parent.quickSlots[ 5 ] );
		}
		if( WorldMap.mapStage == 0 ) {
			im_skillIcon = GameCanvas.loadImageSheet( "skillIcon" );
		}
		else if ( GameCanvas.stage == 2 ) {
			im_missileIcon = GameCanvas.loadImageSheet( "missile" );
		}
		// Dropping the scratch reference and requesting a collection lets the unused frames of the
		// loaded sheets be freed.
		im_loadedImages = null;
		System.gc();
	}

	/**
	 * Draws the ticker when condition 31 is absent or a jump is requested, then advances the
	 * scroll only when the game is not paused.
	 */
	public void update() {
		if( parent.storyScheme.active || parent.hudHidden ) {
			return;
		}

		if( parent.mode == 4 ) {
			return;
		}

		if( scroll < 50 ) {
			if( ( !parent.storyScheme.hasCondition( 31 ) || parent.storyScheme.jumpRequested ) && parent.storyScheme.infoRows != null ) {
				// Widths returned by drawLine accumulate here, so each cell starts where the
				// previous one ended.
				int offsetX = 0;
				for( int r = 0; r < parent.storyScheme.infoRows.length; r ++ ) {
					// The rows end at the first null row or the first row whose first cell is
					// null.
					if( parent.storyScheme.infoRows[ r ] == null || parent.storyScheme.infoRows[ r ][ 0 ] == null ) break;
					// The column count comes from row 0 for every row, so each later row needs at
					// least that many cells.
					for( int c = 0; c < parent.storyScheme.infoRows[ 0 ].length; c ++ ) {
						offsetX += drawLine( parent.storyScheme.infoRows[ r ][ c ], offsetX );
						// A space follows the first cell of each row, and a comma follows the
						// third cell when another non-empty row comes next, giving "a b c, a b c".
						if( c == 0 ) {
							offsetX += drawLine( " ", offsetX );
						} else if( c == 2 && r < parent.storyScheme.infoRows.length - 1 ) {
							if( parent.storyScheme.infoRows[ r + 1 ] != null && parent.storyScheme.infoRows[ r + 1 ][ 0 ] != null ) {
								offsetX += drawLine( ",", offsetX );
							}
						}
					}
				}
			}
		}
		if( !parent.paused ) {
			scroll ++;
			if( scroll == 60 ) {
				scroll = 0;
			}
		}
	}

	/**
	 * Draws one ticker piece and returns its width so the caller can chain pieces. For example,
	 * with screenWidth 240, scroll 5 and x 30, the text starts at 240 - 50 + 30 = 220. The
	 * baseline sits 55 pixels above the bottom and is raised 17 more on stage 5 or 27 more on
	 * stage 4.
	 */
	public int drawLine( String str, int x ) {
		int y = GameCanvas.screenHeight - 55;
		if( GameCanvas.stage == 5 ) {
			y -= 17;
		}
		else if( GameCanvas.stage == 4 ) {
			y -= 27;
		}
		parent.textRenderer.drawText( str, GameCanvas.screenWidth - scroll * 10 + x, y, true );
		return GameCanvas.textWidth( str );
	}

	public void paint() {
		Object o = null;

		if( GameCanvas.verifyTimerA() ) {
			return;
		}
		if( parent.storyScheme.active ) {
			return;
		}

		graphics.drawImage( im_charUI[ 0 ], 41, GameCanvas.screenHeight - 22, Graphics.BOTTOM | Graphics.LEFT );
		graphics.drawImage( im_charUI[ 1 ], 41, GameCanvas.screenHeight - 8, Graphics.BOTTOM | Graphics.LEFT );
		graphics.drawImage( im_charUI[ 2 ], 41, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT );

		// hp bar
		graphics.setColor( 0x000000 );
		// Black covers the missing part of a 58-pixel bar whose right end is at x 100. For
		// example, hp 30 of 60 gives 58 - 29 = 29, a fill from x 71 that is 29 wide. A max of 0
		// would throw ArithmeticException.
		int hpTmp = 58 - ( 58 * GameCanvas.party[ WorldMap.mapStage ].hp / GameCanvas.party[ WorldMap.mapStage ].getMaxHp() );
		graphics.fillRect( 100 - hpTmp, GameCanvas.screenHeight - 29, hpTmp, 6 );

		// mp bar
		int mpTmp = 58 - ( 58 * GameCanvas.party[ WorldMap.mapStage ].mp / GameCanvas.party[ WorldMap.mapStage ].getMaxMp() );
		graphics.fillRect( 100 - mpTmp, GameCanvas.screenHeight - 15, mpTmp, 6 );

		// exp bar
		int expTmp = 196 - ( 196 * GameCanvas.party[ WorldMap.mapStage ].exp / GameCanvas.party[ WorldMap.mapStage ].getExpToNextLevel() );
		graphics.fillRect( 238 - expTmp, GameCanvas.screenHeight - 5, expTmp, 2 );

		// The stage 0 face is anchored at the corner, while the other face is shifted 9 left and 2
		// down.
		if( WorldMap.mapStage == 0 ) {
			graphics.drawImage( parent.iconImages[ WorldMap.mapStage ], 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT );
		}
		else {
			graphics.drawImage( parent.iconImages[ WorldMap.mapStage ], -9, GameCanvas.screenHeight + 2, Graphics.BOTTOM | Graphics.LEFT );
		}

		// Digit spacing is one less than a tenth of the im_charUI[3] sheet width; the MP digits
		// also take their spacing from that sheet.
		parent.drawDigits( 93, GameCanvas.screenHeight - 37, im_charUI[ 3 ].getWidth() / 10 - 1, GameCanvas.party[ WorldMap.mapStage ].hp, im_charUI[ 3 ] );
		parent.drawDigits( 93, GameCanvas.screenHeight - 23, im_charUI[ 3 ].getWidth() / 10 - 1, GameCanvas.party[ WorldMap.mapStage ].mp, im_charUI[ 4 ] );
		graphics.drawImage( im_infoUI[ 0 ], 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
		// The level's x moves 9 pixels right per digit, so level 12 is drawn at 17 + 18 = 35.
		parent.drawNumber( 17 + GameCanvas.digitCount( GameCanvas.party[ WorldMap.mapStage ].level ) * 9, GameCanvas.screenHeight - 10, GameCanvas.party[ WorldMap.mapStage ].level, im_charUI[ 3 ] );

		timer %= 2;

		// On mapStage 0 there are six slots 23 pixels apart: slots 0 to 3 hold skills and slots 4
		// and 5 hold items.
		if( WorldMap.mapStage == 0 ) {
			for( int i = 0; i < 6; i ++ ) {
				graphics.drawImage( im_slotFrame[ 0 ], 114 + i * 23, GameCanvas.screenHeight - 31, Graphics.TOP | Graphics.HCENTER );
			}
			if( timer % 2 == 0 ) {
				if( GameCanvas.party[ 0 ].statusTurns > 0 ) {
					graphics.drawImage( im_infoUI[ 5 ], 104, GameCanvas.screenHeight - 33, Graphics.BOTTOM | Graphics.LEFT );
				}
				if( GameCanvas.shieldTimer > 0 ) {
					graphics.drawImage( im_infoUI[ 6 ], 126, GameCanvas.screenHeight - 33, Graphics.BOTTOM | Graphics.LEFT );
				}
			}
			for( int i = 0; i < 6; i ++ ) {
				if( parent.quickSlots[ i ] > -1 ) {
					if ( i < 4 ) {
						graphics.drawImage( im_skillIcon[ parent.quickSlots[ i ] ], 114 + 23 * i, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
			            // The dim frame covers a skill whose cost from skillRate at its current
			            // level exceeds the current mp.
			            if ( GameCanvas.party[ WorldMap.mapStage ].mp < parent.skillRate( parent.quickSlots[ i ], parent.skillLevels[ parent.quickSlots[ i ] ]  ) ) {
			                graphics.drawImage( im_slotFrame[ 1 ], 114 + 23 * i, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
			            }
					}
					else {
						// An item slot with a count of zero or less is skipped entirely, and its
						// count is drawn only when above 1.
						if ( parent.getItemCount(  parent.quickSlots[ i ] ) <= 0 ) {
			                continue;
			            }
						graphics.drawImage( im_slotItemIcon[ i - 4 ], 114 + 23 * i, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
						if ( parent.getItemCount(  parent.quickSlots[ i ] ) > 1 ) {
		                    parent.drawNumber( GameCanvas.centerX + 89 + ( i - 4 ) * 23, GameCanvas.screenHeight - 17, parent.getItemCount(  parent.quickSlots[ i ] ), parent.numberImage );
						}
					}
				}
			}
			// Fixed key labels 1, 3, 7 and 9 go over the skill slots, and two images mark the item
			// slots.
			parent.drawNumber( 104, GameCanvas.screenHeight - 29, 1, parent.numberImage );
			parent.drawNumber( 127, GameCanvas.screenHeight - 29, 3, parent.numberImage );
			parent.drawNumber( 150, GameCanvas.screenHeight - 29, 7, parent.numberImage );
			parent.drawNumber( 173, GameCanvas.screenHeight - 29, 9, parent.numberImage );
			graphics.drawImage( im_charUI[ 5 ], 196, GameCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT );
			graphics.drawImage( im_charUI[ 6 ], 219, GameCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT );
		}
		else {
			// On other stages only party member 1's status icon blinks here.
			if( timer % 2 == 0 ) {
				if( GameCanvas.party[ 1 ].statusTurns > 0 ) {
					graphics.drawImage( im_infoUI[ 5 ], 103, GameCanvas.screenHeight - 33, Graphics.BOTTOM | Graphics.LEFT );
				}
			}
			// Four dragon gauges in a 2x2 grid, where i % 2 picks the column (60 apart) and i / 2
			// picks the row (12 apart).
			if( parent.mode == 10 ) {
				for( int i = 0; i < 4; i ++ ) {
					graphics.drawImage( im_infoUI[ 1 + i ], 138 + i % 2 * 60, GameCanvas.screenHeight - 32 + i / 2 * 12, Graphics.TOP | Graphics.RIGHT );
					graphics.setColor( 0x6B2400 );
					parent.fillBox( 139 + i % 2 * 60, GameCanvas.screenHeight - 30 + i / 2 * 12, 38, 5, 2 );
					drawGauge( i, 140 + i % 2 * 60, GameCanvas.screenHeight - 29 + i / 2 * 12 );
				}
			}
			else if( GameCanvas.stage == 2 ) {
				for( int i = 0; i < 5; i ++ ) {
					graphics.drawImage( im_slotFrame[ 0 ], 102 + i * 23, GameCanvas.screenHeight - 31, Graphics.TOP | Graphics.LEFT );
				}
                // player.ticks / 2 % 2 keeps the red box on for two ticks and off for two, over
                // the slot given by slotCounts[0].
                if ( GameCanvas.player.ticks / 2 % 2 == 1 ) {
					// red slot shading
					graphics.setColor( 0xff0000 );
					parent.fillBox( 106 + 23 * GameCanvas.player.world.slotCounts[ 0 ], GameCanvas.screenHeight - 27, 16, 16, 2 );
                }
				for( int i = 0; i < 2; i ++ ) {
					if( parent.quickSlots[ i + 4 ] > -1 && parent.getItemCount(  parent.quickSlots[ i + 4 ] ) > 0 ) {
						graphics.drawImage( im_slotItemIcon[ i ], 183 + 23 * i, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
						if ( parent.getItemCount(  parent.quickSlots[ i + 4 ] ) > 1 ) {
		                    parent.drawNumber( GameCanvas.centerX + 66 + i * 23, GameCanvas.centerY + 131, parent.getItemCount(  parent.quickSlots[ i + 4 ] ), parent.numberImage );
						}
					}
				}
		        graphics.drawImage( im_missileIcon[ 0 ], 114, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
		        graphics.drawImage( im_missileIcon[ 4 ], 137, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
		        // The second missile slot is dimmed when missileLevel is even, and the third when
		        // missileLevel is below 2.
		        if ( parent.missileLevel % 2 == 0 ) {
			        graphics.drawImage( im_slotFrame[ 1 ], 137, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
		        }
		        graphics.drawImage( im_missileIcon[ 2 ], 160, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
		        if ( parent.missileLevel < 2 ) {
			        graphics.drawImage( im_slotFrame[ 1 ], 160, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
		        }
				parent.drawNumber( 104, GameCanvas.screenHeight - 29, 1, parent.numberImage );
				parent.drawNumber( 127, GameCanvas.screenHeight - 29, 3, parent.numberImage );
				parent.drawNumber( 150, GameCanvas.screenHeight - 29, 7, parent.numberImage );
				graphics.drawImage( im_charUI[ 5 ], 173, GameCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT );
				graphics.drawImage( im_charUI[ 6 ], 196, GameCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT );
			}
			else {
				// Only the two item slots are drawn here, followed by their two marker images.
				for( int i = 0; i < 2; i ++ ) {
					graphics.drawImage( im_slotFrame[ 0 ], 102 + i * 23, GameCanvas.screenHeight - 31, Graphics.TOP | Graphics.LEFT );
					if( parent.quickSlots[ i + 4 ] > -1 && parent.getItemCount(  parent.quickSlots[ i + 4 ] ) > 0 ) {
						graphics.drawImage( im_slotItemIcon[ i ], 114 + 23 * i, GameCanvas.screenHeight - 19, Graphics.VCENTER | Graphics.HCENTER );
						if ( parent.getItemCount(  parent.quickSlots[ i + 4 ] ) > 1 ) {
		                    parent.drawNumber( GameCanvas.centerX - 3 + i * 23, GameCanvas.centerY + 131, parent.getItemCount(  parent.quickSlots[ i + 4 ] ), parent.numberImage );
						}
					}
				}
				graphics.drawImage( im_charUI[ 5 ], 104, GameCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT );
				graphics.drawImage( im_charUI[ 6 ], 127, GameCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT );
			}
		}

		// Pickup id 275 is shown as an amount followed by "金". On stages 0 and 3 that pickup gets
		// no banner, and the counter is not decremented in that case.
		if( GameCanvas.player != null && GameCanvas.pickupBannerTicks > 0 ) {
			if( GameCanvas.player.pickupId != 275 || ( GameCanvas.stage != 0 && GameCanvas.stage != 3 ) ) {
				if( GameCanvas.pickupBannerTicks == 10 ) {
					if ( GameCanvas.player.pickupId == 275 ) {
						bannerText = GameCanvas.player.pickupAmount + " 金";
					}
					else {
						// The item name is the first line of the resource "item/item" followed by
						// the id.
						String[] itemName = GameCanvas.readLinesResource( "item/item" + GameCanvas.player.pickupId );
						bannerText = itemName[ 0 ];
						// Ids below 100 get a prefix line indexed by pickupAmount, except when
						// pickupAmount is 4.
						if( GameCanvas.player.pickupId < 100 && GameCanvas.player.pickupAmount != 4 ) {
							String[] itemPrefix = GameCanvas.readLinesResource( "itemPrefixName" );
							bannerText = itemPrefix[ GameCanvas.player.pickupAmount ] + bannerText;
						}
						itemName = null;
					}
				}
				graphics.setColor( 0x000000 );
				graphics.fillRect( GameCanvas.centerX - 58, GameCanvas.screenHeight - 70, 116, 25 );
				graphics.setColor( 0xF7EFB5 );
				graphics.drawRect( GameCanvas.centerX - 57, GameCanvas.screenHeight - 69, 113, 25 );
				// Centred by subtracting half the text width from centerX.
				parent.textRenderer.drawText( bannerText, GameCanvas.centerX - GameCanvas.textWidth( bannerText ) / 2, GameCanvas.screenHeight - 67, false );
				GameCanvas.pickupBannerTicks --;
			}
		}

		timer ++;
	}

	/**
	 * Draws a 36-pixel gauge for a dragon stat, filled to stat / 100; a stat of 50 fills 18
	 * pixels. Gauge positions 0, 1 and 2 show stats 1, 2 and 0, and position 3 shows stat 3. Stat
	 * 3 is red below 30, orange below 80 and otherwise green. The other stats are red above 90,
	 * orange above 50 and otherwise green.
	 */
	public void drawGauge( int num, int x, int y ) {
		if( num == 0 ) {
			num = 1;
		}
		else if( num == 1 ) {
			num = 2;
		}
		else if( num == 2 ) {
			num = 0;
		}

		int index = 0;
		graphics.setColor( 0x4A2400 );
		graphics.fillRect( x, y, 36, 3 );
		if( num == 3 ) {
			if( GameCanvas.dragonStates[ parent.activeDragon ].stats[ num ] < 30 ) {
				index = 0;
			}
			else if( GameCanvas.dragonStates[ parent.activeDragon ].stats[ num ] < 80 ) {
				index = 1;
			}
			else {
				index = 2;
			}
		}
		else {
			if( GameCanvas.dragonStates[ parent.activeDragon ].stats[ num ] > 90 ) {
				index = 0;
			}
			else if( GameCanvas.dragonStates[ parent.activeDragon ].stats[ num ] > 50 ) {
				index = 1;
			}
			else {
				index = 2;
			}
		}
		// Each colour choice pairs a bar colour with a lighter one-pixel line drawn on the bar's
		// middle row.
		int barColor = 0x000000;
		int lineColor = 0x000000;
		switch( index ) {
		case 0:
			barColor = 0xFF0000;
			lineColor = 0xFFADAD;
			break;
		case 1:
			barColor = 0xFF7800;
			lineColor = 0xFFF000;
			break;
		case 2:
		default:
			barColor = 0x21C800;
			lineColor = 0xD2FF9D;
			break;
		}
		graphics.setColor( barColor );
		graphics.fillRect( x, y, 36 * GameCanvas.dragonStates[ parent.activeDragon ].stats[ num ] / 100, 3 );
		graphics.setColor( lineColor );
		graphics.fillRect( x, y + 1, 36 * GameCanvas.dragonStates[ parent.activeDragon ].stats[ num ] / 100, 1 );
	}
}
