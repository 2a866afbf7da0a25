/*
 * Runs a playing session in which each player's rope is a chain of masses in a shared mesh and
 * level sprites react to its hook. setStage builds players, camera, mesh, HUD resources and level
 * in numbered phases; init then empties the mesh, loads trig tables, places players and spawns
 * sprites; update and paint run each frame; release frees everything. Most state is static and
 * shared with other classes: physics, players, sprites, tileMap, camera and view offsets. In
 * update each player's mode moves through cast, charge, flight, water, catch and break steps
 * driven by fire input, and sprites read a per-frame player snapshot.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleScene
{
		private  static final byte MAX_PLAYERS=2;
		/**
		 * World offset of the playfield, set by setupOrigin; camera positions are relative to it,
		 * so paint adds it back to get viewX and viewY.
		 */
		public static  int originX=0;
		public static int originY=0;
		/**
		 * Recomputed at the start of each paint; update reads viewY to place the score label, so
		 * it sees the previous frame's value.
		 */
		public  static int viewX=0;
		public  static int viewY=0;
		 public static Point camera=null;
		public static HudPanel tileMap=null;
		 public static Mesh physics;
		/**
		 * Length equals playerCount; slot 1 is only filled in mode 0.
		 */
		public static Rope players[];
		/**
		 * Copy of the pause argument from the latest update, used after the player loop to turn
		 * the result into -1.
		 */
		private static boolean paused;
		/**
		 * Camera position computed once in init so recenter can return to it.
		 */
		private static int cameraX,cameraY;
		public static int playerCount;
		
		private ParticleSystem effects;
		
		  public static int panelWidth;
		  public static int panelHeight;
		 /**
		  * Total sprite count for the loaded level; it bounds every sprite loop, so it must match
		  * the length of sprites.
		  */
		 private int spriteCount;	
		 public static Character[] sprites;
		public static Random random;		
		/**
		 * Spawn rectangle set in init; area percentages from LevelData.areaBounds are scaled into
		 * it.
		 */
		private  static int minX;
		private  static int maxX;
		public static int minY;
		public static  int maxY;
			 /**
			  * Per-player snapshots rebuilt each frame in updateSprites and passed to
			  * Character.update; allocated in loadLevel with playerCount entries.
			  */
			 private int[] playerX;
			private  int[] playerY;
			private boolean[] playerButtonHeld;
			private boolean[] playerNoTarget;
			private boolean[] playerFlagA; 
			private boolean[] playerHookInWater;
			private int[] tipX;
			private int[] tipY;

		 public  BattleScene()
		{
			 // -1 matches no valid level index, so checkResult asks for a load until loadLevel has
			 // run.
			 GameHud.loadedLevel=-1;
			 random=new Random();
			 random.setSeed(System.currentTimeMillis());
		}
		 //inicializar por fases
		 public final void setStage(int phase)
		 {
			 // Each call performs one loading step; phases 0 to 6 run in order because later ones
			 // use earlier results (phase 1 needs players, phase 6 creates the tileMap and sprites
			 // that init uses); other values do nothing.
			 if(phase == 0)
			 {
				// Mode 1 is single-player; any other mode sizes the array for two.
				if(RaceScreen.mode==1)
				{
					playerCount=1;
				}
				else
				{
					playerCount=MAX_PLAYERS;	
				}        
				players=new Rope[playerCount];
				players[0]=new Rope(0);
				if(RaceScreen.mode==0)
				{
					players[1]=new Rope(1);
				}
			 }
			 else if(phase == 1)
			 {
			    players[0].initSprites();	
			 }
			 else if(phase == 2)
			 {
				 if(RaceScreen.mode==0)
				 {
					players[1].initSprites();
				 }
			 }
			 else if(phase==3)
		        {
				 camera=new Point();
		        }
			 else if(phase==4)
		        {
		         physics=new Mesh();
		        }
		        else if(phase==5)
		        {
		        	GameHud.initResources();
		            setupOrigin();
		        }
		        else if(phase==6)
		        {
		            computeLevelIndex();
		            loadLevel(0);
		        }
		 }
		 
		 /**
		  * Returns 1 when the level implied by the current cup and race differs from the loaded
		  * one, meaning loadLevel must run again, else 0; right after construction a valid index
		  * gives 1.
		  */
		 public final int checkResult()
		 {
			 computeLevelIndex();
			 if(GameHud.loadedLevel!=GameHud.levelIndex)
			 {
				 return 1;
			 }
			 return 0;
		 }

		 
		 public final void loadLevel( int slot)
		 {
			 // Only slot 0 loads anything; other slots return at once.
			 if(slot == 0)
			 {
				 // The old map and characters are released and collected before the new map loads
				 // its assets, so both are not held at the same time.
				 if(tileMap!=null)
				 {
					 HudPanel.dispose();
					 tileMap  = null;
				 }
				 Character.releaseAll();
				sprites = null;
				 System.gc();
				tileMap = new HudPanel();
				tileMap.loadAssets();
				computeLevelIndex();
			 
			 GameHud.loadedLevel=GameHud.levelIndex;
			 spriteCount = 0;
			 // Columns 25 to 44 of the level row hold per-kind counts, -1 meaning unused; counts 2
			 // and 1 give spriteCount 3.
			 for(int j = 0; j < 20; ++j)
			 {
				 if(LevelData.levels[GameHud.levelIndex][25+j] != -1)
				 {
					 spriteCount += LevelData.levels[GameHud.levelIndex][25+j];
				 }
				
			 }
			 if(sprites!=null)
			 {
				 Character.releaseAll();
					sprites = null;
			 }
			 
			  sprites=new Character[spriteCount];
			  int spriteCountIndex = 0;
			// Columns 5 to 24 hold kinds paired with those counts, filling sprites contiguously:
			// kinds 3 and 7 with counts 2 and 1 give slots 0 and 1 of kind 3 and slot 2 of kind 7.
			for(int j = 0; j < 20; ++j)
			{
				int type;
				if ((type = LevelData.levels[GameHud.levelIndex][j + 5]) != -1)
				{
					for (int l = spriteCountIndex; l < spriteCountIndex + LevelData.levels[GameHud.levelIndex][j + 25]; l++)
					{
					sprites[l] = new Character();
					sprites[l].setKind(type);
					}
				spriteCountIndex += LevelData.levels[GameHud.levelIndex][j + 25]; 
				}
			}

			  // Sized from the playerCount set in setStage phase 0.
			  playerX = new int[playerCount];
			  playerY = new int[playerCount];
			  playerButtonHeld = new boolean[playerCount];
			  playerNoTarget = new boolean[playerCount];
			  playerFlagA = new boolean[playerCount];
		      playerHookInWater = new boolean[playerCount];
		      tipX = new int[playerCount];
			  tipY = new int[playerCount];
			 }
			 }
			 /**
			  * Mode 0 numbers races across cups: racesPerCup of the cups before GameScreen.level
			  * plus raceIndex, so cups of 3 and 4 races, level 2, race 1 give 8; any other mode
			  * uses the last level row.
			  */
			 private static void computeLevelIndex() 
			    {
			        if (RaceScreen.mode == 0)
			        {
			            GameHud.levelIndex = 0;
			            for (int i = 0; i < GameScreen.level; ++i)
							GameHud.levelIndex += GameScreen.racesPerCup[i];
			            GameHud.levelIndex += GameScreen.raceIndex;
			            return;
			        }
				    GameHud.levelIndex = LevelData.levels.length - 1;
			    }

			/**
			 * Prepares a loaded level for play; expects setStage phases 0 to 6 so physics, camera,
			 * players, tileMap and sprites exist.
			 */
			public final void init()
			{
				
				computeLevelIndex();
				if(RaceScreen.mode == 1)
				{
					playerCount = 1;
				}
				else
				{
					playerCount = MAX_PLAYERS;
				}
				 Mesh m=physics;
				byte[] data;
					
				//clear physics
					for (int i = 0; i < 100; ++i)
						m.pointUsed[i] = false;
					// Counts restart with every used flag cleared, so the mesh is empty before the
					// chains below are added.
					m.pointCount = 0;

					for (int i = 0; i < 100; ++i)
						m.edgeUsed[i] = false;
					m.edgeCount = 0;	
					// The three tables sit in one resource at byte offsets 0, 128 and 256.
					data = Display2.getResourceBytes(65547);
					SinCosTable.sinTable = new short[64];
					SinCosTable.cosTable = new short[64];
					SinCosTable.tanTable = new short[64];
					// three big-endian 16-bit tables of 64 entries each
					for (int i = 0; i < 64; ++i)
					{
						SinCosTable.sinTable[i] = (short)((data[i << 1] & 0xff) << 8 | (data[(i << 1) + 1] & 0xff));
						SinCosTable.cosTable[i] = (short)((data[128 + (i << 1)] & 0xff) << 8 | (data[(i << 1) + 129] & 0xff));
						SinCosTable.tanTable[i] = (short)((data[(i << 1) + 256] & 0xff) << 8 | (data[(i << 1) + 257] & 0xff)); 
					}
						setupOrigin();				
				
					// Player 0 takes its stats from RaceScreen; each rival gets 2*level+1 for all
					// three (level 2 gives 5) and sits half a screen width right of the origin.
					players[0].init(originX, originY, RaceScreen.lifeCountA, RaceScreen.lifeCountC, RaceScreen.lifeCountB);
					int rivalLevel = (GameScreen.level << 1) + 1;
					for (int i = 1; i < playerCount; ++i)
					{
						players[i].init(originX + (i * (Display2.getScreenWidth() / 2)), originY, rivalLevel, rivalLevel, rivalLevel);
					}
					players[0].setAnchor(originX, originY);
					for (int i = 1; i < playerCount; ++i)
					{
						players[i].setAnchor(originX + (i * (Display2.getScreenWidth() / 2)), originY);
					}
					tileMap.resetScroll(originX, originY);
					//count char
					 spriteCount = 0;
					int j;
					// Recounts the same columns as loadLevel, so spriteCount agrees with the array
					// allocated there.
					for(j = 0; j < 20; ++j)
					{
						if(LevelData.levels[GameHud.levelIndex][j+25] != -1)
						{
							spriteCount += LevelData.levels[GameHud.levelIndex][j+25];
						}
					}
					// 364 wide starting right of player 0's base sprite, 210 tall starting 37
					// below the map's scroll line.
					minX = originX + players[0].baseSprite.getWidth();
					maxX = minX + 364;
					minY = tileMap.scrollY + 37;
					maxY = minY + 210;
					int acum = 0;			// contador acumulado
					for(j = 0; j < 20; ++j)
					{
						int type;
						if((type = LevelData.levels[GameHud.levelIndex][j+5]) != -1)
						{
						// Column 45+j overrides the spawn area; -1 falls back to the kind's
						// default in kindParams[type][4].
						int area = LevelData.levels[GameHud.levelIndex][j + 45] == -1 ? 
						LevelData.kindParams[type][4]: LevelData.levels[GameHud.levelIndex][j + 45];
						// areaBounds holds left, top, right and bottom percentages; {10,20,60,80}
						// in a 364 by 210 rectangle gives offset 36,42 and size 182 by 126.
						int areaX = minX + ((LevelData.areaBounds[area][0] * (maxX - minX)) / 100);
						int areaY = minY + ((LevelData.areaBounds[area][1] * (maxY - minY)) / 100);
						int areaWidth = ((LevelData.areaBounds[area][2] - LevelData.areaBounds[area][0]) * (maxX - minX)) / 100;
						int areaHeight = ((LevelData.areaBounds[area][3] - LevelData.areaBounds[area][1]) * (maxY - minY)) / 100;
						for (int l = acum; l < acum+LevelData.levels[GameHud.levelIndex][j+25]; ++l)
						{
						int homex, homey;
						int pathx1, pathy1, pathx2, pathy2;
						homex = areaX + areaWidth/2;
						// Only areas 193 and above scatter horizontally; nextInt()%n can be
						// negative, so home lands within half the width either side of centre.
						// Other areas start on the centre line.
						if(area>= 193)
						{
							homex += random.nextInt() %(areaWidth/2);
						}
						// areaHeight must be positive or the modulo throws ArithmeticException.
						homey = areaY + (Math.abs(random.nextInt()) % (areaHeight));
						// Base minus half the spread plus a random 0 to spread-1: base 40 with
						// spread 10 gives 35 to 44.
						int maxsize = LevelData.kindParams[type][0] -(LevelData.kindParams[type][1]/2)+
						(Math.abs(random.nextInt() % LevelData.kindParams[type][1]));
					int maxsizey = LevelData.kindParams[type][2] -(LevelData.kindParams[type][3]/2) +
						(Math.abs(random.nextInt()  % LevelData.kindParams[type][3]));
					int size = LevelData.kindParams[type][5] + Math.abs(random.nextInt()) % LevelData.kindParams[type][6];
					// difx is 6% of size, so size 100 gives 6; size must reach 17 for difx to be
					// non-zero in the modulo. The modulo binds before /4, so dify stays within a
					// quarter of difx either way.
					int difx=(size*3)/50 ;
					int dify=random.nextInt()%difx/4;
					// The path runs symmetrically around home, its two ends offset vertically by
					// opposite amounts.
					pathx1=homex-difx;
					pathx2=homex+difx;
					pathy1=homey+dify;
					pathy2=homey-dify;
					sprites[l].reset(l,maxsize,maxsizey);
					sprites[l].setHome(homex,homey);
					sprites[l].setPath(pathx1,pathy1,
							pathx2,pathy2);
							
						}
						acum += LevelData.levels[GameHud.levelIndex][j + 25];																
						}				
					}		    
				     effects=new ParticleSystem(1,1);	
				   
				     GameHud.init();
				     for(j = 0; j < playerCount; ++j)
						{
						    players[j].scoreTween = new TweenAnimator();
							players[j].flagF = false;
							players[j].reset();					
							players[j].setDial(0);
							players[j].flagC=false;
							players[j].flagB=true;
							players[j].mode = -1;
							// edgeLength is static: edges built in this iteration use player j's
							// value, while later reads in update see the last player's value.
							Rope.edgeLength = FixedPoint.fromInt(LevelData.launchTable[players[j].colorIndex][0]) / 30;
							players[j].value=0;
							players[j].pointCount =0 ;
						players[j].level =0 ;
						
						// Point 0, the hook, is added just below the tip and joined to it by a
						// live edge; it is the only link counted in pointCount and level, and
						// paint draws level edges. Points 1 to 29 are pre-allocated at the origin
						// as unused links, each edged to the previous one with edgeLength.
						for(int d = 0; d < 30; ++d)
						{
						if(d == 0)
						{
							players[j].pointIds[d] = physics.addPoint(physics.pointX[players[j].tipPoint],
									physics.pointY[players[j].tipPoint] + 262, 131072);
											physics.pointUsed[players[j].pointIds[d]] = true;
											
											players[j].pointSlots[d] = physics.addEdge(players[j].tipPoint,
													players[j].pointIds[d], FixedPoint.fromInt(1), 1 << 18);
											physics.edgeUsed[players[j].pointSlots[d]] = true;
											players[j].pointCount++;
											players[j].level++;
										}
										else
										{
											players[j].pointIds[d] = physics.addPoint(0, 0, 13107);
											physics.pointUsed[players[j].pointIds[d]] = false;
											
											players[j].pointSlots[d] = physics.addEdge(players[j].pointIds[d - 1],
													players[j].pointIds[d], Rope.edgeLength, 1 << 18);
											physics.edgeUsed[players[j].pointSlots[d]] = false;
										}
									}
									players[j].active = false;
								}
								//setup camera
								cameraX = FixedPoint.toInt(physics.pointX[players[0].pointIds[0]]) - originX - (Display2.getScreenWidth() / 2);
								cameraY = FixedPoint.toInt(physics.pointY[players[0].pointIds[0]]) - originY - (Display2.getScreenHeight() / 3);
								scrollTo(cameraX, cameraY);
									tileMap.start(originX, originY);
			}
			
			//origenes
				private static void setupOrigin()
				{
					// Portrait, landscape and square screens get different panel sizes; originY
					// follows the Point.maxY chosen for that shape, -30 or 16.
					originX = 59;
					if( Display2.getScreenWidth() < Display2.getScreenHeight() )
					{
						Point.maxY = -30;
						panelWidth  = 120;
						panelHeight = 128;
					}
					else
					{
						Point.maxY = 16;
						if( Display2.getScreenWidth() > Display2.getScreenHeight())
						{
							panelWidth  = 160;
							panelHeight = 120;
						}
						else
						{
							panelWidth  = 120;
							panelHeight = 120;
						}
					}
					originY=Point.maxY;
				}
				public final void recenter()
				{
					scrollTo(cameraX, cameraY);
				}
				// move to a position
				private static void scrollTo(int x, int y)
				{
					camera.setPosition(x, y);
				}
				//	actualizar
				public final int update(int dt, boolean pause)
				{
					 Mesh m=physics;
					 int gravity=2569011;
					 for(int i = 0; i < 100; ++i)
						{
						// Points with zero inverse mass are pinned and skipped, which also avoids
						// dividing by zero; gravity is applied even while paused.
						if(m.pointUsed[i] && m.invMass[i] != 0)
							m.forceY[i] = FixedPoint.divide(gravity, m.invMass[i]);	
						}	
					paused = pause;
					if(paused)
					{
						 // Fire and flagC are cleared while paused so no held input carries into
						 // the next running frame.
						 for(int j = 0; j < playerCount; ++j)
						{
						 players[j].flagC=false;
						 players[j].fireHeld = false;
						}
					}
					else
					{
						if(RaceScreen.mode== 0)
						{
							// After timeDirty is set one frame's gap is skipped instead of added
							// to sessionMillis; lastFrameTime is refreshed either way so the next
							// gap starts here.
							if(Counters.timeDirty)
							{
								Counters.timeDirty = false;
							}
							else
							{
								Counters.sessionMillis += System.currentTimeMillis() - Counters.lastFrameTime;
							}
							
							Counters.lastFrameTime = System.currentTimeMillis();
						}
						
						for(int i = 0; i <playerCount; ++i)
						{
							 Rope p=players[i];
   							 int deltaTime = dt;
							// Players with non-zero kind get a synthetic fire button from
							// currentKind: -1, 2, 4 and 5 release it, 3 holds it while paused,
							// others toggle it whenever stepTime reaches duration, so duration 500
							// with dt 100 toggles every fifth frame.
							if(p.kind != 0)
							{
								switch(p.currentKind)
								{
								case -1:					
								case 2:
								case 4:
								case 5:
									p.fireHeld = false;
									break;
								case 3: 
									if(p.paused)
									{
									p.fireHeld = true;
									break;
									}
									// falls through
								default:
									p.stepTime += deltaTime;
									if(p.stepTime < p.duration)
									break;
									p.stepTime = 0;
									p.fireHeld = !p.fireHeld;
									break;
								}
							}
							//animation
							p.markerSprite.advance(deltaTime);
							if (p.rangeSprite != null)
							p.rangeSprite.advance(deltaTime);
							switch(p.mode)
							{
							case -1:
								// Waits until fire is released and flagC is clear, so a button
								// still held from the last cast cannot start a new one.
								if(!p.fireHeld && !p.flagC)
								{
									if(p.kind == 0)
									{
										GameHud.showLeft();
										GameHud.hideRight();
									}
									else{
									p.setMode(0);
									}
									p.mode = 0;
								}
								break;
							case 0:
							if(p.angle < 220)
								p.setAngle(p.angle+2);
				else
				{
					p.angle = 220;
					p.setAngle(p.angle);
				}
				// Pressing fire pins the mid, tip and hook points with zero inverse mass so they
				// stay put while power charges; frameCounter is the charge direction.
				if(p.fireHeld)
				{
					p.setMode(1);
					m.invMass[p.midPoint]=0;
					m.invMass[p.tipPoint]=0;
					m.invMass[p.pointIds[0]]=0;
					p.frameCounter=1;
					p.mode = 1;
				}
					break;
		  case 1:				//cargado			
				if(p.fireHeld)
				{
					// Charge ping-pongs between 100 and 1000: frameCounter flips to -1 at the top
					// and back to 1 at the bottom.
					p.progress += deltaTime*p.frameCounter;
					if(p.progress > 1000)
					{
						p.progress= 1000;
						p.frameCounter = -1;
					}
					else if(p.progress <  100)
					{
						p.progress = 100;
						p.frameCounter= 1;
					}
					else if(p.progress > 700 &&
							GameHud.leftVisible && p.kind == 0)
					{
					GameHud.hideLeft();
					GameHud.showRight();
					}
				// Maps charge to an angle from 220 down to 182; progress 500 gives 201.
				p.setAngle( 220 - (38 * p.progress / 1000));
				}
				else
				{
				p.setMode(2);
		         // deg runs 0 to 38 and interpolates the launch delta between launchTable columns
		         // 2 and 3 for x and 4 and 5 for y, so 10 and 48 with deg 19 give 29; setting prev
		         // from that delta launches the hook, then the three points are unpinned.
		         int deg=220-p.angle;
				int dirx = LevelData.launchTable[p.colorIndex][2] + deg * (LevelData.launchTable[p.colorIndex][3] - LevelData.launchTable[p.colorIndex][2]) / 38;
				int diry = LevelData.launchTable[p.colorIndex][4] + deg * (LevelData.launchTable[p.colorIndex][5] - LevelData.launchTable[p.colorIndex][4]) / 38;
				m.setPrevFromDelta(p.pointIds[0], FixedPoint.fromInt(dirx), FixedPoint.fromInt(diry));
				p.setDial(1);
				m.invMass[p.midPoint] = 1 << 18;
				m.invMass[p.tipPoint]=1 << 18;
				m.invMass[p.pointIds[0]] = 1 << 18;
				p.mode=2;
				if(p.kind == 0)
				{
					GameHud.hideRight();
					GameHud.hideLeft();
				}
				if(p.kind == 0)
				{
					// A near-full charge, deg 37 or 38, gives the kind 0 player a third more
					// horizontal launch and sets flagB, which paint uses to draw marker sprites
					// during flight.
					if(deg >= 37)
					{
				   m.setPrevFromDelta(p.pointIds[0], FixedPoint.fromInt(dirx * 133 / 100), FixedPoint.fromInt(diry));
					p.flagB = true; 
				    GameHud.showMessage(-1, Display2.getText(21), p.kind);	
					}
					else
					{
					p.flagB = false;					
					}
				 }	
				}
				break;	
					case 2:
						if(p.angle < 220)
				p.setAngle(p.angle+deltaTime/2);
						// In flight the line length tracks the hook-to-tip distance until the
						// hook's y exceeds scrollY - 37, which starts mode 3.
						p.setValue((Mesh.estimateDistance((m.pointX[p.pointIds[0]] - m.pointX[p.tipPoint])
									, (m.pointY[p.pointIds[0]] - m.pointY[p.tipPoint])))); 
					
						if(FixedPoint.toInt(m.pointY[p.pointIds[0]]) > tileMap.scrollY - 37 )
						{
						p.setMode(3);
						p.setDial(2);
						p.mode = 3;
						//calcular puntaje
						if(p.kind == 0)
						{
						int distX = FixedPoint.toInt(m.pointX[p.pointIds[0]] - m.pointX[p.tipPoint]);
						// Metres are a tenth of the horizontal hook-to-tip distance, so 250 gives
						// 25; the label then moves from the hook's screen row toward a fourteenth
						// of the screen height.
						int meters = (distX * 10) / 100;
						Rope.label = Display2.format(Display2.getText(20), new String[] { "" + meters});
						Rope.labelX = FixedPoint.toInt(m.pointX[p.pointIds[0]]);
						Rope.labelStartY = GameScreen.toScreen(FixedPoint.toInt(m.pointY[p.pointIds[0]])-viewY);
						Rope.labelEndY = Display2.getScreenHeight() / 14;
						Rope.labelY = Rope.labelStartY;
						p.tick = 0;
						}
						
						}
					break;
					case 3:
						// With a target and the hook above the surface, the line is capped at 1.2
						// times the current distance: 1000 gives 1200.
						if(!p.flagA && p.lastIndex != -1 && ((FixedPoint.toInt(m.pointY[p.pointIds[0]]) < tileMap.scrollY)))
						{
						int maxLength = (Mesh.estimateDistance((m.pointX[p.pointIds[0]] - m.pointX[p.tipPoint])
								, (m.pointY[p.pointIds[0]] - m.pointY[p.tipPoint]))) ;
						maxLength = (maxLength * 12 ) / 10;
						if(maxLength> 0 &&p.value > maxLength)
							p.setValue(maxLength);
					}
						if(p.fireHeld)
							if((FixedPoint.toInt(m.pointY[p.pointIds[0]]) > tileMap.scrollY))
							{
								if(p.lastIndex == -1)
								{	
									p.setValue(p.value-39321*deltaTime);
								}
								else{
									// Higher zones reel slower: over 2600 the slowest rate, under
									// 600 the middle one, between them the fastest. Tension grows
									// by the sprite's distance times dt over 100, halved for kind
									// 1 players on level 2.
									int fallrate;
									if(sprites[p.lastIndex].zone > 2600)
									{
										fallrate = 26214;
									}
									else if(sprites[p.lastIndex].zone < 600)
									{
										fallrate = 39321;
									}
									else
									{
										fallrate = 52428;
									}
									p.setValue(p.value-(fallrate * deltaTime));
									int tensionGain = (sprites[p.lastIndex].distance*deltaTime)/100;
									if(p.kind == 1 && GameScreen.level == 2)
									{
									tensionGain /= 2;
									}
									p.tension+=tensionGain;
									// Over the limit breaks the line through mode 5; over 60%
									// swaps the HUD panels for the kind 0 player.
									if(p.tension > LevelData.tensionLimits[p.arcSpan])
									{
										if(p.kind == 0)
										{
											GameHud.hideLeft();
											GameHud.hideRight();
										}
										p.mode = 5;
									}
									else if((p.tension > ((60*LevelData.tensionLimits[p.arcSpan])/100)) && GameHud.leftVisible && p.kind == 0)
									{
										GameHud.hideLeft();
										GameHud.showRight();
									}
								}
							}
							else
							{
								// Fire held with the hook out of water: with no target the line
								// reels fastest and tension eases by 2*dt; with a target tension
								// only grows while that sprite is in state 4, otherwise it decays.
								if(p.lastIndex == -1)
								{
								p.setValue(p.value-104857*deltaTime);
								p.tension-= deltaTime << 1;
								if(p.tension < 0)
								{
								p.tension = 0;
								}
								}
								else
								{
										p.setValue(p.value-deltaTime*26214);
										if(sprites[p.lastIndex].state == 4)
										{
											p.tension += (sprites[p.lastIndex].distance * deltaTime) / 100;
											if(p.tension > LevelData.tensionLimits[p.arcSpan])
											{
												if(p.kind == 0)
												{
												GameHud.hideLeft();
												GameHud.hideRight();
												}
											p.mode = 5;
											}
											else if(p.tension > ((60*LevelData.tensionLimits[p.arcSpan]) / 100) && GameHud.leftVisible && p.kind == 0)
											{
												GameHud.hideLeft();
												GameHud.showRight();
											}
										}
										else
										{
											p.tension -= deltaTime << 1;
											if(p.tension < 0)
											{
											p.tension = 0;
											}
										}
								}
							}
						else
						{
							// Fire released: tension decays by dt, panels swap back below 30% of
							// the limit, and a hook in water with no target gets its distance plus
							// 786432 as line length.
							if(p.tension < ((30*LevelData.tensionLimits[p.arcSpan])/100) && GameHud.rightVisible && p.kind == 0)
							{
							GameHud.showLeft();
							GameHud.hideRight();
							}	
							p.tension-=deltaTime;
							if(p.tension < 0)
								p.tension = 0;
							int dirx = m.pointX[p.pointIds[0]] - m.pointX[p.tipPoint];
							int diry = m.pointY[p.pointIds[0]] - m.pointY[p.tipPoint];
						if(FixedPoint.toInt(m.pointY[p.pointIds[0]]) > tileMap.scrollY && p.lastIndex == -1)
								{
								int length=Mesh.estimateDistance(dirx,diry);
								p.setValue(length+786432);
								}
						}
							// The target is landed when value falls to half an edge length (mode
							// 4, sprite state 9); otherwise a line down to 1<<18 ends the cast:
							// reset, advance if the line had broken, and on level types 0 and 1
							// flagC holds mode -1 until cleared.
							boolean reeledIn = p.value <= Rope.edgeLength/2;	
						if(!p.flagA && p.lastIndex != -1 && reeledIn)
						{
								if(p.kind == 0)
								{
								GameHud.hideLeft();
								}
							p.mode=4;
							sprites[p.lastIndex].setState(9);
						}
						else
						{						
						if(p.value <= 1 << 18)
						{
								if(p.flagA)
								{
									GameHud.advance = true;
								}
								if(p.kind == 0)
								{
								GameHud.hideLeft();
								}
							p.reset();
							if(LevelData.levels[GameHud.levelIndex][0] == 0 ||
									LevelData.levels[GameHud.levelIndex][0] == 1)
							{
								p.flagC = true;
							}
							p.mode = -1;
						}	
				}
							break;
					case 4:	
						// Reels the caught target in with tension held at 0; once value reaches
						// 1<<18 the player resets and fire is cleared.
						if(p.value <= 1 << 18)
							{
							p.reset();
							if(LevelData.levels[GameHud.levelIndex][0] == 0 ||
									LevelData.levels[GameHud.levelIndex][0] == 1)
							{
								p.flagC = true;
							}
							p.fireHeld = false;
							}
						if(p.value> 1 << 18)
						{
						p.setValue(p.value-(deltaTime * 26214));
						p.tension = 0;
						}
						break;
					case 5:
						// Lasts one frame: marks the line broken with flagA, shows the break text
						// (texts[18] for sprite kind 27), sends the sprite back to patrol and
						// drops the target, so lastIndex must still name that sprite.
						p.mode = 6;
						p.fireHeld = false;
						p.flagA = true;
						if(p.kind == 0)
						{
							if(sprites[p.lastIndex].kind == 27)
							{
							GameHud.showMessage(-1, GameHud.texts[18], p.kind);
							}
							else
							{
								GameHud.showMessage(-1, GameHud.texts[17], p.kind);
							}
						}
						sprites[p.lastIndex].restartPatrol();
						p.lastIndex = -1;
						break;
					case 6:
						// Reels the broken line in fast; at 1<<18 it saves endpoints and sets dial
						// 3, which animates the body sprites, then waits for that animation or
						// fire before restoring and returning to mode -1.
						if(p.value > (1 << 18))
						{
							p.setValue(p.value-deltaTime*104857);
								if(p.value <= 1 << 18)
								{
									p.saveEndpoints();
									p.setDial(3);
								}
						}
						else	
						{
							if(p.bodySprite.isFinished() || p.fireHeld)
							{
							p.restoreEndpoints();
							p.setDial(0);
							GameHud.advance = true;				
									if(p.kind == 0)
								{
								GameHud.hideLeft();
								}
							p.reset();
							p.mode = -1;
							}
						}
						break;
					case 7:
							// Only waits for the body animation to finish or fire before
							// resetting.
							if(p.bodySprite.isFinished() || p.fireHeld)
							{
							p.setDial(0);
							p.reset();
							p.mode = -1;
							}
							break;
							}
							// Refreshed after the mode machine, so the check below compares this
							// frame against the last recorded crossing.
							p.hookInWater = (FixedPoint.toInt(m.pointY[p.pointIds[0]]) > tileMap.scrollY);
							if(p.kind == 0 && Rope.label != null)
							{
							p.tick += deltaTime;
							// The label moves linearly over 1000 of tick, so start 200, end 20 and
							// tick 500 give 110; it is dropped once it passes the end row.
							Rope.labelY = Rope.labelStartY + ((Rope.labelEndY - Rope.labelStartY) * p.tick / 1000);
							if((Rope.labelY  < Rope.labelEndY))
							{
								Rope.label = null;
							}
							}
							// crossing the surface in either direction
							if((p.hookInWater && !p.wasInWater) || (!p.hookInWater && p.wasInWater))
							{
						 	// Marks each crossing at the hook's x on the surface row; updating
						 	// wasInWater makes it fire once per crossing.
						 	tileMap.spawnItem(HudPanel.noIndex, FixedPoint.toInt(m.pointX[p.pointIds[0]]) , tileMap.scrollY, 0);
								p.wasInWater = p.hookInWater;
							}
							//animate
							 p.baseSprite.advance(dt);
							 p.shadowSprite.advance(dt);
							if(p.dialValue == 4 || p.dialValue == 3)
							{
							p.bodySprite.advance(dt);
							p.altBodySprite.advance(dt);
							}
							// The base point is re-pinned to the anchor with prev equal to
							// position every frame, so the mesh cannot move it.
							physics.setPositionAndPrev(p.basePoint, FixedPoint.fromInt(p.anchorX), FixedPoint.fromInt(p.anchorY));
							players[i].updateGuides(1);
							players[i].paused = false;
						}
					}
				// Sprites only move while screenState is 3 or below.
				if(RaceScreen.screenState<=3 )
				{
					updateSprites(dt);
				}
				
				tileMap.tick(dt);
				effects.ageParticles(dt);				
				int result = GameHud.update(dt, paused);
				if(result == 1)
				{
					endSpriteFrames();
				}
				else if(paused)
				{
					result = -1;
				}
				return result;	
			}
			//pintar todo
				public final void paint( Graphics g)
				{
					 // Drawing order sets layering: map layer 0, players' back pass, cars,
					 // characters, particles, players' front pass, lines and hooks, player 0's
					 // target again, map layer 1, tension bars, panels, HUD.
					 viewX = originX + camera.posX;
					     viewY = originY + camera.posY;
					     int width=Display2.getScreenWidth();
					     int height=Display2.getScreenHeight();
					    
					     tileMap.paint(g, originX, originY, viewX, viewY, 0);
					
					 players[0].draw(g, viewX, viewY, false);
					  if(RaceScreen.mode==0)
					  {
						  players[1].draw(g, viewX, viewY, false);
					  }
						RaceScreen.paintCars(g);
						paintCharacters( g, viewX, viewY, width, height);
							
							ParticleSystem.drawParticles(g, -viewX, -viewY);
							 players[0].draw(g, viewX, viewY, true);
							  if(RaceScreen.mode==0)
							  {
							  players[1].draw(g, viewX, viewY, true);
							  }
							 for(int i = 0; i <playerCount; ++i)
							 {
								  Rope p=players[i];
								  int diffx = viewX;
							      int diffy = viewY;
							      // Lines and hooks are skipped whenever RaceScreen.showCars is
							      // set.
							      if(!RaceScreen.showCars)
							      {
							    	  int renderColor = 0;
							    	  // A broken line is pure red; otherwise green and blue fall
							    	  // with tension, so half the limit gives 0xFF8080.
							    	  if(p.flagA)
							    	  {
							    		  renderColor = 0xFF0000;
							    	  }
							    	  else
							    	  {
							    		  // red fading towards white as tension drops
							    		  renderColor = 0xFF0000 | (255 - 255 * p.tension / LevelData.tensionLimits[p.arcSpan]) << 8;
							    		  renderColor |= 255 - 255 * p.tension / LevelData.tensionLimits[p.arcSpan];
							    	  }
							    	  g.setColor(renderColor);
							    	  // Draws the first level edges, starting with the tip-to-hook
							    	  // edge.
							    	  for(int d = 0; d < p.level; ++d)
							    	  {
							    		  g.drawLine(GameScreen.toScreen(FixedPoint.toInt(physics.pointX[physics.edgeA[p.pointSlots[d]]]) - diffx),
								                   GameScreen.toScreen(FixedPoint.toInt(physics.pointY[physics.edgeA[p.pointSlots[d]]]) - diffy),
								                   GameScreen.toScreen(FixedPoint.toInt(physics.pointX[physics.edgeB[p.pointSlots[d]]]) - diffx),
								                   GameScreen.toScreen(FixedPoint.toInt(physics.pointY[physics.edgeB[p.pointSlots[d]]]) - diffy));
							    	  }	
							    	  g.setColor(LevelData.ropeColors[p.arcStart]);
							    	  int screenX = GameScreen.toScreen(FixedPoint.toInt(physics.pointX[p.pointIds[0]]) - diffx);
									  int screenY = GameScreen.toScreen(FixedPoint.toInt(physics.pointY[p.pointIds[0]]) - diffy);
									  if(p.flagB)
									  {
										  // The full-power marker is drawn twice, one tip width
										  // apart, only in flight for the kind 0 player.
										  if(p.mode == 2 && p.kind == 0)
										  {
									      p.markerSprite.paintAt(g,screenX, screenY);
										  p.markerSprite.paintAt(g, screenX-p.tipSprite.getWidth(),
												  screenY);
										  }
									  }
									  p.tipSprite.paintAt(g,screenX,  screenY);
									  boolean notFlyingAway = !p.flagA;
										// The range sprite shows only for the kind 0 player with
										// no target, an unbroken line and the hook below the
										// surface on screen.
										if(notFlyingAway && screenY > GameScreen.toScreen(tileMap.scrollY-diffy)
											 		  && p.rangeSprite != null && p.kind == 0)
											  if(p.lastIndex == -1)							 		  
												  p.rangeSprite.paintAt(g,screenX , screenY);
									  int sx = GameScreen.toScreen(-diffx);
									  int sy = GameScreen.toScreen(-diffy);
									 if(p.flagF)
									    {
										 // The score text rises by the tween's offset; when the
										 // tween finishes the milestone check runs once and flagF
										 // is cleared.
										 int fontPosY = p.scoreY+sy-p.scoreTween.getOffset();
										  String msg = "+"+GameScreen.formatNumber(sprites[p.scoreFish].zone)+" "+GameHud.texts[9];
										 GameHud.font.drawText(g,msg,
												 GameScreen.toScreen(p.scoreX+sx), fontPosY,  Graphics.BOTTOM|Graphics.LEFT);
										 if(p.scoreTween.isFinished())
										 {
											 GameHud.checkMilestone(p.kind, sprites[p.scoreFish].zone);
											 p.flagF=false;
										 }
									    }
								}
							  }
								// Player 0's target is drawn again after the lines so it sits over
								// them.
								if(players[0].lastIndex != -1)
								{
								 		sprites[players[0].lastIndex].draw(g, viewX, viewY, width, height);
								 }
								tileMap.paint(g, originX, originY, viewX, viewY, 1);
									for(int i =0 ;i<playerCount;++i)
									{
										// The bar appears above 60% of the limit, at the midpoint
										// of the tip-to-hook edge, and shows the excess over the
										// remaining range: limit 1000 and tension 800 fill 200 of
										// 400.
										int threshold = (LevelData.tensionLimits[players[i].arcSpan] * 60 / 100);
										if(players[i].tension > threshold && players[i].lastIndex != -1)
										{	
											int posx = FixedPoint.toInt(physics.pointX[physics.edgeA[players[i].pointSlots[0]]] + 
													physics.pointX[physics.edgeB[players[i].pointSlots[0]]]) / 2 - viewX;
											
											int posy = FixedPoint.toInt(physics.pointY[physics.edgeA[players[i].pointSlots[0]]] + 
													physics.pointY[physics.edgeB[players[i].pointSlots[0]]]) / 2 - viewY;
											GameHud.drawProgress(g, GameScreen.toScreen(posx), GameScreen.toScreen(posy), players[i].tension - threshold, LevelData.tensionLimits[players[i].arcSpan] - threshold);
										}
									}
									if(RaceScreen.screenState==3)
									{
										int posx = width >> 1, posy = (GameHud.timeBar.getY() << 1) + GameHud.timeBar.getHeight() + GameHud.leftPanel.getY();
										GameHud.drawPanels(g, posx, posy);
									}
									GameHud.drawHud(g, width, height);
									
				}
				private void paintCharacters(Graphics g, int x, int y, int width, int height)
				{
					for(int i = 0; i < spriteCount; ++i)
					{
						sprites[i].draw(g, x, y, width, height);
					}
				}
				/**
				 * Multiplies by 50/3, so 3 ticks give 50 and 60 give 1000; the product is taken
				 * before the division.
				 */
				public static int toMillis(int ticks)
				{
					return (ticks * 50) / 3;
				}
				/**
				 * Snapshots every player's hook and tip positions and flags so each sprite sees
				 * the same state, then stores a hooked sprite's index in that player's lastIndex.
				 */
				private void updateSprites(int dt) {
						for(int j=0 ;j<playerCount;++j)
						{
						 Rope player=players[j];
							this.playerX[j]=FixedPoint.toInt(physics.pointX[player.pointIds[0]]);
						    this.playerY[j]= FixedPoint.toInt(physics.pointY[player.pointIds[0]]);
						    this.playerButtonHeld[j]=player.fireHeld;
						    this.playerNoTarget[j]=(player.lastIndex == -1);
						    this.playerFlagA[j]= player.flagA;
						    this.playerHookInWater[j]=player.hookInWater;	
						    this.tipX[j]= FixedPoint.toInt(physics.pointX[player.tipPoint]);
						    this.tipY[j] =FixedPoint.toInt(physics.pointY[player.tipPoint]);
						}
					// update sprites
				for (int i = 0; i < spriteCount; i++) {
				    Character sprite = sprites[i];
				    // Returns the index of the player that hooked this sprite, or -1.
				    int interactionResult=sprite.update(dt, playerX, playerY,playerButtonHeld,playerNoTarget,
							playerFlagA,playerHookInWater,tipX,tipY);
				    
				    if (interactionResult != -1) {
				        players[interactionResult].lastIndex = i;
				    }
				    if(sprites[i].state==0)
				    {
				     // Idle even-index sprites spawn a particle with about a 1 in 34 chance per
				     // frame.
				     if(i%2 == 0)
				     	if(random.nextInt()%34==0)
				     	{
				     		ParticleSystem.spawn(sprites[i].posX, sprites[i].posY-2);
				     	}  
				    }
				 //drag
				    if(sprites[i].state == 6 ||
				    	sprites[i].state == 10  )
				    {
				     int dx,dy;
				     // Pull is clamped to ±960<<12 per axis and added to the hook's previous
				     // position, changing its motion as position minus prev; twice each pull, as
				     // an int, adds to tension, and pulls are zeroed so each applies once.
				     if(sprites[i].pullX != 0 || sprites[i].pullY != 0)
				     {
				     int index = sprites[i].targetIndex;
				     dx = physics.pointX[players[index].pointIds[0]] -
				     physics.prevX[players[index].pointIds[0]];
				      dy = physics.pointY[players[index].pointIds[0]] -
				      physics.prevY[players[index].pointIds[0]];
				      // In water the pull grows by fixed steps unless the hook's current motion is
				      // already past those thresholds.
				      if(players[index].hookInWater)
				      {
				      if (dx > -445644)
				      sprites[i].pullX -= 445644;
				      if (dy < 183500)
				      sprites[i].pullY += 183500;
				      }
				      if (sprites[i].pullX > 960 << 12)
				      sprites[i].pullX = 960 << 12;
				      if (sprites[i].pullX < -960 << 12)
				      sprites[i].pullX = -960 << 12;
				      if (sprites[i].pullY > 960 << 12)
				      sprites[i].pullY = 960 << 12;
				      	if (sprites[i].pullY < -960 << 12)
				      sprites[i].pullY = -960 << 12;
				      physics.prevX[players[index].pointIds[0]] += sprites[i].pullX;
				      physics.prevY[players[index].pointIds[0]] += sprites[i].pullY;
				      players[index].tension +=
				      Math.abs(FixedPoint.toInt(
				      (sprites[i].pullY / 2) << 2));
				      players[index].tension +=
				      Math.abs(FixedPoint.toInt(
				      (sprites[i].pullX / 2) << 2));
				     
				      sprites[i].pullX = 0;
				      sprites[i].pullY = 0;
				      // Drag can break the line directly by setting mode 5 once tension exceeds
				      // the limit.
				      if(players[index].tension > LevelData.tensionLimits[players[index].arcSpan])
				      players[index].mode = 5;
				   }
				   }
				  }
				}

			/**
			 * Runs when GameHud.update returns 1.
			 */
			private void endSpriteFrames()
			{
				int i;
				for (i=0; i<spriteCount; i++)
					sprites[i].endLevel();
			}
			
				//limpiarescena
				public final void release()
				{
					// Drops the static references and releases animation frames; the setStage
					// phases must run again before init, update or paint, which dereference
					// camera, physics, tileMap and players.
					camera = null;
					HudPanel.dispose();
					tileMap = null;
					Character.releaseAll();
					sprites = null;
					physics = null;
					Rope.label = null;
					if(Rope.sprites != null)
					{
					for(int i = 0; i < Rope.sprites.size(); ++i)
					{
					((AnimationPlayer)Rope.sprites.elementAt(i)).releaseFrames();
					}
					Rope.sprites = null;
					}
					players=null;
					GameHud.release();
					System.gc();

				}  
}
