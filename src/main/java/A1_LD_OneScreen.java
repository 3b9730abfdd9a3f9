/*
 * Runs a one-screen Processing game that mixes pong and a shooter, drawn on a 256 by 256 logical
 * canvas scaled up threefold. Each frame, draw() spawns enemies on a timer and calls update() on
 * every object in the shared entities list; each update moves the object, tests it against all
 * others, applies friction and draws its sprite. startGame adds the Player first, and the HUD and
 * EnemyEntity read it back at index 0. The key callbacks set flags in keys that Player polls,
 * while score and gameOver are outer fields changed by the inner entity classes.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.awt.Image;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class A1_LD_OneScreen extends PApplet {
	//Game Engine Variables
	Minim minim;
	PFont font;
	ArrayList<Entity> entities = new ArrayList<Entity>();
	/**
	 * Indexed by each entity's tex; only slots 0 to 4 are loaded.
	 */
	PImage[] sprites = new PImage[16];
	PImage background;
	AudioPlayer song;
	/**
	 * The indices are fixed: 0 player shot, 1 player hit, 2 enemy shot, 3 enemy hit, 4 game over.
	 */
	AudioSample[] sounds = new AudioSample[5];
	/**
	 * Slots 0 to 4 hold left, right, up, down and space.
	 */
	boolean[] keys = new boolean[16];
	/**
	 * Entities work in logical units, so width / SCALE and height / SCALE are both 256.
	 */
	final int SCALE = 3;
	
	//Game Variables
	boolean gameOver = false;
	boolean gameStarted = false;
	float lastTime = 0;
	float timeToStart = 0;
	int score = 0;
	
	public void setup() {
		size(256 * SCALE, 256 * SCALE);
		
		minim = new Minim(this);
		
		noSmooth();
		
		//Sprites
		background = loadImage("Background.png");
		sprites[0] = loadImage("Ship.png");
		sprites[1] = loadImage("Enemyship.png");
		sprites[2] = loadImage("Bullet.png");
		sprites[3] = loadImage("Enemybullet.png");
		sprites[4] = loadImage("Ball.png");
		
		//Sounds
		sounds[0] = minim.loadSample("PlayerShoot.wav");
		sounds[1] = minim.loadSample("PlayerDamage.wav");
		sounds[2] = minim.loadSample("EnemyShoot.wav");
		sounds[3] = minim.loadSample("EnemyDamage.wav");
		sounds[4] = minim.loadSample("GameOver.wav");
		song = minim.loadFile("Chiptune.wav");
		song.setGain(-5);
		// The loop stops before the last index, so the game-over sample keeps its loaded gain.
		for(int i = 0; i < sounds.length - 1; i++) {
			sounds[i].setGain(-11);
		}

		//Font
		font = createFont("font.ttf", 8);
		textFont(font);
		
		//Window settings
		PImage image = loadImage("Ship.png");
		frame.setIconImage((Image) image.getNative());
		frame.setTitle("Pong Invaders!");
	}
	
	public void draw() {
		scale(SCALE);
		textSize(8);
		textAlign(LEFT, TOP);
		
		image(background, 0, 0);
		
		//Main Rendering
		if(gameStarted) {
			if(!gameOver) {
				// A spawn needs three things: 1000 to 1499 ms since the last spawn, fewer than 25
				// entities of any kind, and at least 5 s since the start.
				if(millis() - lastTime > 1000 + PApplet.parseInt(random(500)) && entities.size() < 25 && millis() - timeToStart > 5000) {
					lastTime = millis();
					// Spawns above the top edge; with size 17, y + size is 1, so inWindow still
					// counts it as on screen.
					entities.add(new EnemyEntity(random(width / SCALE), -16));
				}
				
				// An index loop is used because updates add bullets and destroy() removes entries
				// while the loop runs.
				for(int i = 0; i < entities.size(); i++) {
					Entity entity = entities.get(i);
					entity.update();
					
					// An entity flagged during another entity's update is only removed after its
					// own next update.
					if(entity.removed)
						entity.destroy();
					// The next entity has moved into a removed entity's index, so it is not skipped.
					if(!entities.contains(entity))
						i--;
				}
			}
			
			//UI Rendering
			text("Score: " + score, 1, 10);
			// This cast relies on the Player staying at index 0, which holds because nothing flags
			// or destroys it.
			text("HP: " + ((Player)entities.get(0)).hp, 1, 1);
		} else {
			textAlign(CENTER, TOP);
			//Main Menu Rendering
			textSize(16);
			text("Pong Invaders!", (width / SCALE) / 2, 4);
			textSize(8);
			text("How To Play:", (width / SCALE) / 2, 32);
			text("Keep the ball bouncing to earn points", (width / SCALE) / 2, 48);
			text("Shoot the enemy ships to destroy them", (width / SCALE) / 2, 60);
			text("If you miss the ball you will lose points", (width / SCALE) / 2, 72);
			text("Controls:", (width / SCALE) / 2, 96);
			text("Left and Right arrow keys to move", (width / SCALE) / 2, 112);
			text("Spacebar to shoot", (width / SCALE) / 2, 124);
			text("Press Any Key To Play", (width / SCALE) / 2, height / SCALE - 32);
		}
		
		// While gameOver is set, the update loop above is skipped, so only the background and text
		// are drawn.
		if(gameOver) {
			textAlign(CENTER, TOP);
			//Game Over Rendering
			textSize(16);
			text("Game Over", (width / SCALE) / 2, (height / SCALE) / 2 - 8);
			textSize(8);
			text("Click to Play Again", (width / SCALE) / 2, height / SCALE - 32);
			
			if(mousePressed) {
				resetGame();
			}
		}
		
		//Check for game start key
		if(keyPressed) {
			if(!gameStarted)
				startGame();
		}
	}
	
	//Check direction keys and spacebar
	public void keyPressed() {
		// Input is ignored after game over, but keyReleased still clears flags so no key stays
		// stuck.
		if(gameOver == false) {
			if(key == CODED) {
				if(keyCode == LEFT) {
					keys[0] = true;
				}
				if(keyCode == RIGHT) {
					keys[1] = true;
				}
				if(keyCode == UP) {
					keys[2] = true;
				}
				if(keyCode == DOWN) {
					keys[3] = true;
				}
			}
			else if(key == ' ') {
				keys[4] = true;
			}
		}
	}
	
	//Ensures that the keys are turned back off
	public void keyReleased() {
		if(key == CODED) {
			if(keyCode == LEFT) {
				keys[0] = false;
			}
			if(keyCode == RIGHT) {
				keys[1] = false;
			}
			if(keyCode == UP) {
				keys[2] = false;
			}
			if(keyCode == DOWN) {
				keys[3] = false;
			}
		}
		else if(key == ' ') {
			keys[4] = false;
		}
	}
	
	// Initialize game
	public void startGame() {
		gameStarted = true;
		gameOver = false;
		score = 0;
		lastTime = millis();
		timeToStart = millis();
		
		entities.removeAll(entities);
		// Puts the Player at (120, 224) in logical units, first in the list.
		entities.add(new Player(((width / SCALE) / 2) - 8, (height / SCALE) - 32));
		// The angle is 15 to 75 degrees plus a random multiple of 90, so it never lies within 15
		// degrees of an axis; for example 30 + 180 gives 210.
		entities.add(new Ball(((width / SCALE) / 2) - 8, ((height / SCALE) / 2), 15 + random(60) + (90 * PApplet.parseInt(random(4)))));
		
		song.play();
		song.loop();
	}
	
	// Reset game
	public void resetGame() {
		gameStarted = false;
		gameOver = false;
		score = 0;
		
		entities.removeAll(entities);
		
		song.rewind();
		// Rewinding before pausing makes the next startGame play the song from its start.
		song.pause();
	}
		
	//---------------------------------------------
	//PONG BALL
	public class Ball extends Entity {
		
		//Game Variables
		public float dir;
		public boolean ballLost;
		
		public Ball(float x, float y, float dir) {
			this.x = x;
			this.y = y;
			this.dir = dir;
			speed = 2;
			ballLost = false;
			// speed must be set first; with dir 210, xa is sin(210°) × 2 = -1 and ya is about
			// -1.73.
			xa = sin(radians(dir)) * speed;
			ya = cos(radians(dir)) * speed;
			// A friction of 1 keeps the ball at constant speed.
			fric = 1;
			size = 8;
			tex = 4;
		}
		
		public void update() {
			// Check for collisions with edges of screen
			if(x < 0) {
				x = 0;
				xa = -xa;
			}
			if(x + size > (width / SCALE)) {
				x = (width / SCALE) - size;
				xa = -xa;
			}
			if(y < 0) {
				y = 0;
				ya = -ya;
			}
			// The bottom edge does not bounce; the ball still moves and draws this frame, then
			// resetBall runs.
			if(y > (height / SCALE)) {
				ballLost = true;
			}
			super.update();
			if(ballLost) {
				resetBall();
			}
		}
		
		// Damage enemies, bounce off the player and absorb bullets
		public void collide(Entity entity) {
			if(entity instanceof EnemyEntity) {
				((EnemyEntity)entity).damage(2);
			}
			// Places the ball on top of the paddle so the next frame does not collide again.
			if(entity instanceof Player) {
				y = entity.y - size;
				ya = -ya;
				score = score + 5;
			}
			if(entity instanceof Bullet) {
				entity.removed = true;
			}
		}
		
		public void resetBall() {
			ballLost = false;
			// Each lost ball costs 25, so the score can go negative.
			score = score - 25;
			dir = 15 + random(60) + (90 * PApplet.parseInt(random(4)));
			xa = sin(radians(dir)) * speed;
			ya = cos(radians(dir)) * speed;
			x = ((width / SCALE) / 2);
			y = ((height / SCALE) / 2);
		}
	}
	
	//---------------------------------------------
	//BULLET
	public class Bullet extends Entity {
		
		//Game Variables
		protected int dmg;
		protected Entity owner;
		
		public Bullet(Entity owner, float x, float y, float xa, float ya, int dmg) {
			this.x = x;
			this.y = y;
			this.xa = xa;
			this.ya = ya;
			this.owner = owner;
			this.dmg = dmg;
			fric = 1;
			size = 4;
			// The texture follows the owner: player (0) gives 2 and enemy (1) gives 3.
			tex = 2 + owner.tex;
		}
		
		public void update() {
			super.update();
			
			if(!inWindow()) {
				destroy();
			}
		}
		
		public void collide(Entity other) {
			super.collide(other);
			
			// Comparing classes blocks friendly fire, so enemy bullets pass through enemies.
			if(owner.getClass() == other.getClass())
				return;
			
			if(other instanceof EnemyEntity) {
				((EnemyEntity)other).damage(dmg);
				removed = true;
				score = score + 1;
			}
			
			if(other instanceof Player) {
				((Player)other).damage(dmg);
				removed = true;
			}
		}
	}
	
	//---------------------------------------------
	//ENEMY SPACESHIP
	public class EnemyEntity extends Entity {
		
		//Game Variables
		public int hp;
		public float dir;
		
		public int shootTime = 0;
		public int hurtTime = 0;
		
		public EnemyEntity(float x, float y) {
			this.x = x;
			this.y = y;
			ya = 8;
			speed = 0.85f;
			tex = 1;
			fric = 0.85f;
			hp = 3;
			size = 17;
		}
		
		public void update() {
			if(shootTime > 0)
				shootTime--;
			
			if(hurtTime > 0) {
				// The tint must be set before super.update draws the sprite; Entity.update clears
				// it afterwards.
				tint(255, 0, 0);
				hurtTime--;
			} else
				noTint();
			
			// Once friction decays a velocity to exactly 0, a new one is picked: xa is (0 to 9
			// minus 4) × 0.85, about -3.4 to 4.25.
			if(xa == 0)
				xa = (random(9) - 4) * speed;
			if(ya == 0)
				ya = (random(5) - 2) * speed;
			
			// Reversing both velocities when off screen makes the enemy drift back in.
			if(!inWindow()) {
				xa = -xa;
				ya = -ya;
			}
			
			super.update();
			
			//Check player X position and shoot at it
			Player player = (Player)entities.get(0);
			// Fires when either edge of the player lies strictly inside the enemy's horizontal
			// span; an enemy at x = 100 covers 100 to 117.
			if(((player.x > x && player.x < x + size) || (player.x + player.size > x && player.x + player.size < x +size)) && gameOver == false) {
				shoot();
			}
		}
		
		//Chance to shoot
		public void shoot() {
			if(shootTime == 0) {
				sounds[2].trigger();
				// The cooldown is 50 to 74 frames.
				shootTime = PApplet.parseInt(50 + random(25));
				entities.add(new Bullet(this, x, y, 0, 3, 1));
			}
		}
		
		//Check collisions with other entities
		public void collide(Entity other) {
			// Overlapping enemies reverse and step back one frame's move so they separate.
			if(other instanceof EnemyEntity) {
				xa = -xa;
				x += xa;
				ya = -ya;
				y += ya;
			}
		}
		
		//Damage function
		public void damage(int dmg) {
			// For 15 frames after a hit, further hits are ignored; the ball deals 2 and bullets 1.
			if(hurtTime == 0) {
				sounds[3].trigger();
				hurtTime = 15;
				hp -= dmg;
				
				if(hp <= 0)
					removed = true;
			}
		}
	}
	
	//---------------------------------------------
	//ENTITY
	public class Entity {
		
		//In Game Variables
		public float x, y;
		/**
		 * Velocity in logical pixels per frame.
		 */
		public float xa = 0, ya = 0;
		public float speed = 1;
		public float fric = 0.75f;
		public int tex = 0;
		public int size = 1;
		
		public boolean removed = false;
		
		//Update function
		public void update() {
			// The order is move, collide, friction, dead zone, then draw; each side of a pair gets
			// collide() during its own update.
			x += xa;
			y += ya;
			
			//Check all entities in array for collisions
			for(Entity entity : entities) {
				if(checkCollision(entity)) {
					collide(entity);
				}
			}
			
			//Decelerate entities
			xa *= fric;
			ya *= fric;
			
			//Deadzone for movement
			if(abs(xa) < 0.0001f)
				xa = 0;
			if(abs(ya) < 0.0001f)
				ya = 0;
			
			//Rendering
			image(sprites[tex], x, y);
			noTint();
		}
		
		//Collisions
		public void collide(Entity other) {}
		
		/**
		 * Only this entity's four corners are tested against the other's box, edges included, so a
		 * small entity inside a large one is found only from the small side.
		 */
		public boolean checkCollision(Entity other) {
			if(other == this)
				return false;
			
			for(int i = 0; i <= 1; i++) {
				for(int j = 0; j <= 1; j++) {
					if(x + (size * i) >= other.x && x + (size * i) <= other.x + other.size && y + (size * j) >= other.y && y + (size * j) <= other.y + other.size)
						return true;
				}
			}
			
			return false;
		}
		
		//Check if entity is onscreen
		public boolean inWindow() {
			// Returns true even if the entity is only partly on screen.
			if(x + size >= 0 && x < width / SCALE && y + size >= 0 && y < height / SCALE)
				return true;
			else
				return false;
		}
		
		//Destroy entity
		public void destroy() {
			entities.remove(this);
		}
	}
	
	//---------------------------------------------
	//PLAYER SPACESHIP
	public class Player extends Entity {
		
		//Game Variables
		public int hp;
		
		public int shootTime = 0;
		public int hurtTime = 0;
		
		//Initialization
		public Player(float x, float y) {
			this.x = x;
			this.y = y;
			hp = 10;
			speed = 0.5f;
			fric = 0.85f;
			size = 17;
			tex = 0;
		}
		
		//Update entity
		public void update() {
			if(shootTime > 0)
				shootTime--;
			
			if(hurtTime > 0) {
				tint(255, 0, 0);
				hurtTime--;
			} else
				noTint();
			
			//Change velocity if key is pressed
			if(keys[0]) {
				xa -= speed;
			}
			if(keys[1]) {
				xa += speed;
			}
			// Holding space fires once every 15 frames because of shootTime.
			if(keys[4]) {
				shoot();
			}

			//Stay on screen: the move in super.update() ends between 0 and width / SCALE - size
			xa = min(max(xa, -x), width / SCALE - size - x);
			
			super.update();
		}
		
		//Collision checker
		public void collide(Entity other) {
			
		}
		
		// Shoot bullet
		protected void shoot() {
			if(shootTime == 0) {
				sounds[0].trigger();
				shootTime = 15;
				// With integer division, 17 / 2 is 8, so the 4-wide bullet spans x + 6 to x + 10,
				// roughly centred, and carries a quarter of the ship's sideways speed.
				entities.add(new Bullet(this, x + size / 2 - 2, y, xa / 4, -2.5f, 1));
			}
		}
		
		//Damage this player
		public void damage(int dmg) {
			if(hurtTime == 0) {
				sounds[1].trigger();
				hurtTime = 15;
				// HP is clamped so the display never goes below 0.
				hp = max(hp - dmg, 0);
				
				if(hp <= 0) {
					gameOver = true;
					sounds[4].trigger();
				}
			}
		}
	}
	
	//Run program
	public static void main(String _args[]) {
		// PApplet.main starts the sketch by its class name, with any command-line arguments added
		// after it.
		String[] appletArgs = new String[] { "A1_LD_OneScreen" };
		if (_args != null) {
			PApplet.main(concat(appletArgs, _args));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
