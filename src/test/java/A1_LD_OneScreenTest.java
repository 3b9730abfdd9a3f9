/*
 * Drives the running sketch from JUnit. The sketch is launched once in its own window, and tests
 * hand conditions to a hook that the sketch calls before each frame, so every read or write of
 * game state happens on the sketch's thread between frames. waitFor registers a condition and
 * blocks the test thread on a future until the hook sees the condition true or throwing, or until
 * ten seconds pass; onSketch and forFrames are built on it. Key and mouse events are dispatched to
 * the sketch as input would arrive, and each test begins from a reset menu.
 */
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

//Runs the sketch in its window as main() does, and checks its state between frames
public class A1_LD_OneScreenTest {
	static A1_LD_OneScreen sketch;
	/**
	 * Keyed by the condition lambda itself, so each waiting call has its own entry; the test
	 * thread adds and removes entries while the sketch thread iterates, hence the concurrent map.
	 */
	static final Map<Callable<Boolean>, CompletableFuture<Void>> checks = new ConcurrentHashMap<>();
	
	//Tests each waiting condition before each frame's draw(), on the sketch's own thread
	public static class FrameHook {
		public void pre() {
			// Conditions whose future is already done are skipped, so an onSketch job runs exactly
			// once even if waitFor has not yet removed it.
			checks.forEach((condition, done) -> {
				try {
					if(!done.isDone() && condition.call())
						done.complete(null);
				} catch(Throwable e) {
					// A failed assertion inside a condition lands here, and waitFor rethrows it on
					// the test thread.
					done.completeExceptionally(e);
				}
			});
		}
	}
	
	static void waitFor(Callable<Boolean> condition) throws Throwable {
		CompletableFuture<Void> done = new CompletableFuture<>();
		checks.put(condition, done);
		try {
			// If no frame satisfies the condition within ten seconds, the TimeoutException
			// propagates and fails the test.
			done.get(10, TimeUnit.SECONDS);
		} catch(ExecutionException e) {
			// Unwraps so the test reports the original AssertionError rather than an
			// ExecutionException.
			throw e.getCause();
		} finally {
			// Removed even on timeout or failure, so a dead condition is not evaluated on later
			// frames.
			checks.remove(condition);
		}
	}
	
	@SuppressWarnings("unchecked")
	static <T> T onSketch(Callable<T> job) throws Throwable {
		Object[] result = new Object[1];
		// The job runs on the next frame and returns true at once; the one-slot array carries its
		// result out, visible here because Future.get() happens after the completion.
		waitFor(() -> { result[0] = job.call(); return true; });
		return (T) result[0];
	}
	
	//Checks each of the next frames
	static void forFrames(int count, Runnable check) throws Throwable {
		int[] frames = { 0 };
		// The counter rises after each check, so with count 120 the check runs on 120 consecutive
		// frames; a count of 0 never matches and times out.
		waitFor(() -> { check.run(); return ++frames[0] == count; });
	}
	
	static void key(int id, int keyCode, char keyChar) {
		sketch.dispatchEvent(new java.awt.event.KeyEvent(sketch, id, System.currentTimeMillis(), 0, keyCode, keyChar));
	}
	
	static void mouse(int id) {
		sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
	}
	
	static A1_LD_OneScreen.Player player() {
		// Relies on the player being entity 0 and the ball entity 1, the order anyKeyStartsAGame
		// asserts.
		return (A1_LD_OneScreen.Player) sketch.entities.get(0);
	}
	
	static A1_LD_OneScreen.Ball ball() {
		return (A1_LD_OneScreen.Ball) sketch.entities.get(1);
	}
	
	/**
	 * Returns the entity so an onSketch job can hand it back to the test.
	 */
	static <T extends A1_LD_OneScreen.Entity> T place(T entity, float x, float y, float xa, float ya) {
		entity.x = x;
		entity.y = y;
		entity.xa = xa;
		entity.ya = ya;
		return entity;
	}
	
	//An enemy that holds still: with no speed its random drift is zero
	static A1_LD_OneScreen.EnemyEntity enemyAt(float x, float y) {
		A1_LD_OneScreen.EnemyEntity enemy = sketch.new EnemyEntity(x, y);
		enemy.ya = 0;
		enemy.speed = 0;
		sketch.entities.add(enemy);
		return enemy;
	}
	
	//Starts a game with a key, then parks the ball in the corner and holds off the enemy spawns
	static void startGame() throws Throwable {
		key(KEY_PRESSED, VK_A, 'a');
		// Waiting before the release ensures a frame has seen the key held.
		waitFor(() -> sketch.gameStarted);
		key(KEY_RELEASED, VK_A, 'a');
		onSketch(() -> {
			// With the ball still in the top-left corner, it stays out of the test's way.
			sketch.lastTime = 1e9f;
			return place(ball(), 0, 0, 0, 0);
		});
	}
	
	@BeforeClass
	public static void startSketch() {
		sketch = new A1_LD_OneScreen();
		// Registering after launch means early frames run unchecked; waitFor simply waits for the
		// next hooked frame.
		PApplet.runSketch(new String[] { "A1_LD_OneScreen" }, sketch);
		sketch.registerMethod("pre", new FrameHook());
	}
	
	@Before
	public void backToMenu() throws Throwable {
		onSketch(() -> {
			sketch.resetGame();
			// Clears keys a failed test left held, so they cannot move the ship in the next test.
			Arrays.fill(sketch.keys, false);
			return sketch.keyPressed = sketch.mousePressed = false;
		});
	}
	
	@Test
	public void setupOpensTheWindowOnTheMenu() throws Throwable {
		assertFalse(onSketch(() -> sketch.gameStarted));
		assertEquals("Pong Invaders!", sketch.frame.getTitle());
		assertNotNull(sketch.frame.getIconImage());
		assertEquals(768, sketch.width);
		assertEquals(768, sketch.height);
	}
	
	@Test
	public void anyKeyStartsAGame() throws Throwable {
		key(KEY_PRESSED, VK_X, 'x');
		waitFor(() -> sketch.gameStarted);
		assertEquals(10, player().hp);
		assertTrue(sketch.entities.get(1) instanceof A1_LD_OneScreen.Ball);
		assertEquals(0, sketch.score);
		assertTrue(sketch.song.isPlaying());
	}
	
	@Test
	public void arrowsMoveTheShipUntilReleased() throws Throwable {
		startGame();
		key(KEY_PRESSED, VK_LEFT, CHAR_UNDEFINED);
		waitFor(() -> player().x < 110);
		key(KEY_RELEASED, VK_LEFT, CHAR_UNDEFINED);
		waitFor(() -> player().xa == 0);
		float stop = player().x;
		key(KEY_PRESSED, VK_RIGHT, CHAR_UNDEFINED);
		waitFor(() -> player().x > stop + 10);
		key(KEY_RELEASED, VK_RIGHT, CHAR_UNDEFINED);
		waitFor(() -> player().xa == 0);
		//Held against an edge, the whole ship stays on the 256-unit screen
		for(int arrow : new int[] { VK_LEFT, VK_RIGHT }) {
			key(KEY_PRESSED, arrow, CHAR_UNDEFINED);
			// The ship is 17 units wide, so its rightmost position is 256 − 17 = 239.
			forFrames(120, () -> assertTrue(player().x >= 0 && player().x + 17 <= 256));
			assertEquals(arrow == VK_LEFT ? 0 : 239, player().x, 0.01f);
			key(KEY_RELEASED, arrow, CHAR_UNDEFINED);
		}
	}
	
	@Test
	public void spaceShootsAndShotsDestroyEnemies() throws Throwable {
		startGame();
		A1_LD_OneScreen.EnemyEntity enemy = onSketch(() -> enemyAt(player().x, 100));
		key(KEY_PRESSED, VK_SPACE, ' ');
		//The second shot leaves 15 frames after the first, both at 2.5 a frame upward
		waitFor(() -> sketch.entities.size() == 5 && sketch.entities.get(3).ya == -2.5f
				&& sketch.entities.get(4).y - sketch.entities.get(3).y == 15 * 2.5f);
		// Five entities means player, ball, enemy and two shots, the shots at indexes 3 and 4.
		waitFor(() -> !sketch.entities.contains(enemy));
		key(KEY_RELEASED, VK_SPACE, ' ');
		assertEquals(0, enemy.hp);
		assertEquals(3, sketch.score);
		//Shots that leave the screen are removed
		waitFor(() -> sketch.entities.size() == 2);
	}
	
	@Test
	public void ballBouncesScoresAndIsLost() throws Throwable {
		startGame();
		// Heading into the top-left corner, the ball must come back with both speeds positive.
		onSketch(() -> place(ball(), 2, 2, -2, -2));
		waitFor(() -> ball().xa > 0 && ball().ya > 0);
		// Dropped just above the ship, the bounce takes the score from 0 to 5.
		onSketch(() -> place(ball(), player().x + 4, player().y - 12, 0, 2));
		waitFor(() -> ball().ya < 0);
		assertEquals(5, sketch.score);
		// Falling past the bottom, the ball is reset to the centre and the score goes from 5 to
		// −20, a loss of 25.
		onSketch(() -> place(ball(), 60, 250, 0, 2));
		waitFor(() -> ball().x == 128 && ball().y == 128);
		assertEquals(-20, sketch.score);
		
		//Absorbs a shot that meets its edge, and damages an enemy it passes through
		A1_LD_OneScreen.Bullet shot = onSketch(() -> {
			place(ball(), 60, 100, 0, 0);
			// The shot starts 60 units below the still ball and rises 2.5 a frame into it.
			A1_LD_OneScreen.Bullet bullet = sketch.new Bullet(player(), 60, 160, 0, -2.5f, 1);
			sketch.entities.add(bullet);
			return bullet;
		});
		waitFor(() -> !sketch.entities.contains(shot));
		assertTrue(shot.removed);
		A1_LD_OneScreen.EnemyEntity enemy = onSketch(() -> {
			// The ball now rises 2 a frame through the enemy, whose hp is expected to drop from 3
			// to 1.
			ball().ya = -2;
			return enemyAt(56, 40);
		});
		waitFor(() -> enemy.hp < 3);
		assertEquals(1, enemy.hp);
	}
	
	@Test
	public void enemiesSpawnAfterFiveSecondsAndShootTheShip() throws Throwable {
		startGame();
		// Moving lastTime back alone spawns nothing over 20 frames; lowering timeToStart as well
		// lets an enemy appear as the third entity.
		onSketch(() -> sketch.lastTime = -1e6f);
		forFrames(20, () -> assertEquals(2, sketch.entities.size()));
		onSketch(() -> sketch.timeToStart = -1e6f);
		waitFor(() -> sketch.entities.size() == 3);
		assertTrue(sketch.entities.get(2) instanceof A1_LD_OneScreen.EnemyEntity);
		
		//No more than 25 entities
		onSketch(() -> {
			// Keeps only the player and ball, then fills with still enemies up to the cap.
			sketch.entities.subList(2, sketch.entities.size()).clear();
			while(sketch.entities.size() < 25)
				enemyAt(200, 40);
			return sketch.lastTime = -1e6f;
		});
		forFrames(20, () -> assertEquals(25, sketch.entities.size()));
		
		onSketch(() -> {
			sketch.entities.subList(2, sketch.entities.size()).clear();
			// An enemy 3 units right of the ship's x, above it, is expected to cost the ship
			// exactly one hp.
			return enemyAt(player().x + 3, 100);
		});
		waitFor(() -> player().hp < 10);
		assertEquals(9, player().hp);
	}
	
	@Test
	public void gameOverWaitsForAClickThenAKey() throws Throwable {
		startGame();
		onSketch(() -> {
			player().hp = 1;
			sketch.score = 40;
			// The shot's owner is a throwaway enemy outside the entity list; it starts above the
			// ship falling 3 a frame, and the hit takes hp from 1 to 0.
			return sketch.entities.add(sketch.new Bullet(sketch.new EnemyEntity(0, 0), player().x + 6, player().y - 20, 0, 3, 1));
		});
		waitFor(() -> sketch.gameOver);
		assertEquals(0, player().hp);
		float x = player().x;
		key(KEY_PRESSED, VK_LEFT, CHAR_UNDEFINED);
		waitFor(() -> sketch.keyPressed);
		// After game over, holding left neither moves the ship nor sets keys[0].
		forFrames(5, () -> assertEquals(x, player().x, 0));
		assertFalse(sketch.keys[0]);
		key(KEY_RELEASED, VK_LEFT, CHAR_UNDEFINED);
		
		mouse(MouseEvent.MOUSE_PRESSED);
		waitFor(() -> !sketch.gameStarted);
		mouse(MouseEvent.MOUSE_RELEASED);
		assertTrue(sketch.entities.isEmpty());
		assertFalse(sketch.song.isPlaying());
		// Both flags must clear before startGame, or its key press could be taken for the old one.
		waitFor(() -> !sketch.keyPressed && !sketch.mousePressed);
		startGame();
		assertEquals(0, sketch.score);
		assertEquals(10, player().hp);
	}
	
	//---------------------------------------------
	//RULES
	@Test
	public void collisionTestsOwnCornersWithInclusiveEdges() {
		A1_LD_OneScreen.Player ship = sketch.new Player(100, 100);
		A1_LD_OneScreen.Bullet shot = sketch.new Bullet(ship, 117, 110, 0, 0, 1);
		// The ship spans x 100 to 117; edges count, so a shot at exactly 117 collides while 117.5
		// does not.
		assertTrue(shot.checkCollision(ship));
		assertFalse(ship.checkCollision(ship));
		shot.x = 106;
		assertTrue(shot.checkCollision(ship));
		// Collision tests only the caller's own corners, so the small shot inside the ship hits it
		// but not the reverse.
		assertFalse(ship.checkCollision(shot));
		shot.x = 117.5f;
		assertFalse(shot.checkCollision(ship));
	}
	
	@Test
	public void shipsAreImmuneForFifteenFramesAfterAHit() throws Throwable {
		startGame();
		A1_LD_OneScreen.EnemyEntity enemy = onSketch(() -> enemyAt(200, 40));
		int[] frames = { 0 };
		waitFor(() -> {
			frames[0]++;
			// Damage is tried every frame; the first hit takes hp to 9 and the condition turns
			// true only when a second hit lands.
			player().damage(1);
			enemy.damage(1);
			return player().hp < 9;
		});
		// The second hit lands on frame 16, and the enemy, hit on the same frames, goes from 3 to
		// 1.
		assertEquals(16, frames[0]);
		assertEquals(1, enemy.hp);
	}
	
	@Test
	public void shotsNeverHurtTheirOwnSide() {
		A1_LD_OneScreen.Player ship = sketch.new Player(100, 100);
		A1_LD_OneScreen.EnemyEntity enemy = sketch.new EnemyEntity(0, 0), other = sketch.new EnemyEntity(0, 0);
		A1_LD_OneScreen.Bullet playerShot = sketch.new Bullet(ship, 0, 0, 0, 0, 1), enemyShot = sketch.new Bullet(enemy, 0, 0, 0, 0, 1);
		// Shots meeting their own side deal no damage and are not removed.
		playerShot.collide(ship);
		enemyShot.collide(other);
		assertEquals(10, ship.hp);
		assertEquals(3, other.hp);
		assertFalse(playerShot.removed || enemyShot.removed);
	}
	
	@Test
	public void keysReleasedAfterGameOverAreCleared() throws Throwable {
		startGame();
		key(KEY_PRESSED, VK_LEFT, CHAR_UNDEFINED);
		waitFor(() -> sketch.keys[0]);
		// Game over is set while left is held; the later release must still clear keys[0].
		onSketch(() -> sketch.gameOver = true);
		key(KEY_RELEASED, VK_LEFT, CHAR_UNDEFINED);
		waitFor(() -> !sketch.keys[0]);
	}
}
