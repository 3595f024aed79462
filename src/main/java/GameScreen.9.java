import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PlayCanvas
  implements Runnable
{
  public boolean flagN;
  public boolean paused2;
  public int frameCounter2;
  public Sound currentSound = null;
  public Image backImage = null;
  private Graphics[] graphicsBuffers = new Graphics[5];
  public final Font font = Font.getFont(32, 0, 8);
  /**
   * The list area ends one font line and one pixel above y 65. For example, with a 12 pixel font
   * this gives 52.
   */
  public int listBottom = 65 - this.font.getHeight() - 1;
  public Image[] images2 = new Image[4];
  private Midlet midlet = null;
  private int pageIndex;
  public DirectGraphics directGraphics;

  // -6 and -7 are the left and right soft keys, 49..56 the number keys
  public void keyPressed(int key)
  {
    // The current screen state is held in score: 1 splash, 2 title, 3 play, 4 stage end, 6 text
    // list, 7 and 8 info screens that return to previousScore.
    switch (this.score)
    {
    case 1:
      repaint();
      break;
    case 2:
      if ((this.inputLocked || this.exploded || this.blinking || this.focused))
      {
        // Dialog priority is blinking, then inputLocked, then focused, and exploded is handled
        // only when none of those is set.
        if (this.blinking)
          handleOptionKey(key);
        else if (this.inputLocked)
          handleChoiceKey(key);
        else if (this.focused)
          navigateChoices(key);
        else
        {
          toggleSound(key);
        }
      }
      else if ((key == -7) && (!this.playing))
      {
        openOptions();
        this.playing = true;
        this.multiplier = 1;
      }
      else if (!this.playing)
      {
        if (key == -6)
          this.playing = true;
      }
      else
        navigateMenu(key);
      break;
    case 3:
      if (this.isNew)
      {
        if ((this.inputLocked || this.exploded || this.blinking || this.focused))
        {
          if (this.blinking)
            handleOptionKey(key);
          else if (this.inputLocked)
            handleChoiceKey(key);
          else if (this.focused)
            navigateChoices(key);
          else
          {
            toggleSound(key);
          }
        }
        else
          navigateMenuReverse(key);
      }
      else
      {
        // All held-key flags are cleared before one is set, so only one action key counts as held
        // at a time.
        this.frame = key;
        this.hasPower = false;
        this.showHelp = false;
        this.dragging = false;
        this.muted = false;
        this.loaded = false;
        this.fired = true;
        this.keyHeld = false;
        this.touched = false;

        switch (key)
        {
        case -7:
          this.isNew = true;
          this.multiplier = 0;
          break;
        case 49:
          this.hasPower = true;
          break;
        case 50:
          this.showHelp = true;
          break;
        case 51:
          this.dragging = true;
          break;
        case 52:
          this.muted = true;
          break;
        case 53:
          this.loaded = true;
          break;
        case 54:
          this.keyHeld = true;
          break;
        // Key 56 drops through into the empty case 55, so key 55 only records frame and clears the
        // flags.
        case 56:
          this.touched = true;
        case 55:
        }
      }
      break;
    case 4:
      if (this.isNew)
      {
        if ((this.inputLocked || this.exploded || this.blinking || this.focused))
        {
          if (this.blinking)
            handleOptionKey(key);
          else if (this.inputLocked)
            handleChoiceKey(key);
          else if (this.focused)
            navigateChoices(key);
          else
          {
            toggleSound(key);
          }
        }
        else
          navigateMenuReverse(key);
      }
      else
      {
        // Right soft key opens the pause menu only when dirIndex is nonzero, but every key is
        // still stored in frame and marks the screen dirty.
        if ((key == -7) && (this.dirIndex != 0))
        {
          this.isNew = true;
          this.multiplier = 0;
        }
        this.frame = key;
        this.dirty = true;
      }
      break;
    case 6:
      handleScrollKey(key);
      break;
    case 7:
    case 8:
      if (((key == -7) || (key == 53)))
      {
        if (this.score == 7)
        {
          unloadImage((short)0);
        }

        this.score = this.previousScore;
      }

      break;
    }

  }

  private void updateSoftKeys()
  {
    switch (this.score)
    {
    case 1:
      setLabels(null, null);
      break;
    case 2:
      if (this.playing)
        setLabels("Select", "Back");
      else
        setLabels("Menu", "Play");
      break;
    case 3:
      if (this.isNew)
        setLabels("Select", "Back");
      else if (this.animating)
        setLabels("Title", "Menu");
      else if (this.airborne)
        setLabels(null, "Menu");
      else
        setLabels(null, null);
      break;
    case 4:
      if (this.isNew)
      {
        if (this.exploded)
          setLabels("Select", "Back");
        else
          setLabels("Select", "Back");
      }
      else if (this.bgOffset > 10)
      {
        if (this.visible)
          setLabels("Epilogue", "Menu");
        else
          setLabels("Next Stage", "Menu");
      }
      else setLabels("Skip", "Menu");

      break;
    case 6:
    case 7:
    case 8:
      setLabels(null, "Back");
    }
  }

  private void handleOptionKey(int key)
  {
    if ((key == -1) || (key == -2) || (key == 50) || (key == 56))
    {
      if (this.heroRow == 0)
      {
        this.heroRow = 1;
      }
      else {
        this.heroRow = 0;
      }

    }
    else if ((key == 53) || (key == -6))
    {
      this.keyBuf[2] = (byte)this.heroRow;
      saveRecords(0);
      this.score = 3;
      this.isNew = false;
      this.blinking = false;
      this.gameOver = true;
      unloadImage((short)2);
      unloadImage((short)1);
    }
    else if (key == -7)
      this.blinking = false;
  }

  // scrolls the text list five lines at a time
  private void handleScrollKey(int key)
  {
    // The list has room for entriesPerPage lines between y 20 and listBottom.
    int entriesPerPage = (this.listBottom - 20) / (this.font.getHeight() + 1);

    // pageIndex starts at 0 and moves in steps of 5, so this check keeps it from going below 0.
    if (((key == -1) || (key == 50)) && (this.pageIndex > 0))
    {
      this.pageIndex -= 5;
      repaint();
    }
    else if (((key == -2) || (key == 56)) && (this.pageIndex < this.labels.length - entriesPerPage))
    {
      this.pageIndex += 5;
      repaint();
    }
    else if ((key == -7) || (key == 53))
    {
      this.score = this.previousScore;
    }
  }

  private void navigateMenu(int key)
  {
    if ((key == -1) || (key == 50))
    {
      // The title menu wraps over items 1..7, and item 0 is never reached from it.
      this.multiplier -= 1;
      if (this.multiplier == 0)
      {
        this.multiplier = 7;
      }

    }
    else
    {
      if ((key == -2) || (key == 56))
      {
        this.multiplier += 1;
        if (this.multiplier == 8)
        {
          this.multiplier = 1;
        }

        return;
      }

      if ((key == 53) || (key == -6))
      {
        activateMenuItem();
      }
      else if (key == -7)
        this.playing = false;
    }
  }

  private void navigateMenuReverse(int key)
  {
    if ((key == -1) || (key == 50))
    {
      // The in-game menu wraps over 0..7, where item 0 resumes play.
      this.multiplier -= 1;
      if (this.multiplier == -1)
      {
        this.multiplier = 7;
      }

    }
    else
    {
      if ((key == -2) || (key == 56))
      {
        this.multiplier += 1;
        if (this.multiplier == 8)
        {
          this.multiplier = 0;
        }

        return;
      }

      if ((key == 53) || (key == -6))
      {
        activateMenuItem();
      }
      else if (key == -7)
        this.isNew = false;
    }
  }

  private void activateMenuItem()
  {
    if (this.multiplier == 0)
    {
      this.isNew = false;
    }
    else if (this.multiplier == 1)
    {
      openOptions();
    }
    else if (this.multiplier == 2)
    {
      this.heroCol = 0;
      this.inputLocked = true;
    }
    else if (this.multiplier == 3)
    {
      this.pageIndex = 0;
      // Screens 6, 7 and 8 store the current state so their Back key can restore it.
      this.previousScore = this.score;
      this.score = 6;
    }
    else if (this.multiplier == 4)
    {
      this.previousScore = this.score;
      this.score = 8;
    }
    else if (this.multiplier == 5)
    {
      this.exploded = true;
    }
    else if (this.multiplier == 6)
    {
      this.previousScore = this.score;
      this.score = 7;
    }
    else if (this.multiplier == 7)
    {
      // Item 7 exits the application from the title screen and returns to the title from anywhere
      // else.
      if (this.score == 2)
      {
        this.currentSound.stop();
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
      }
      else {
        enterMenuState();
      }
    }
  }

  private void openOptions() {
    this.heroRow = 0;
    this.blinking = true;
  }

  private void handleChoiceKey(int key) {
    if ((key == -1) || (key == -2) || (key == 50) || (key == 56))
    {
      if (this.heroCol == 0)
        this.heroCol = 1;
      else
        this.heroCol = 0;
    }
    else
    {
      if ((key == 53) || (key == -6))
      {
        // The chosen column overwrites keyBuf[2] and is saved before the list opens at index 0.
        this.keyBuf[2] = (byte)this.heroCol;
        saveRecords(0);
        this.inputLocked = false;
        this.focused = true;
        this.scale = 0;
        return;
      }

      if (key == -7)
        this.inputLocked = false;
    }
  }

  private void navigateChoices(int key) {
    // The highest selectable index comes from keyBuf[0] or keyBuf[3], depending on the choice
    // saved in keyBuf[2].
    byte maxIndex = this.keyBuf[(this.keyBuf[2] == 0 ? 0 : 3)];

    if ((key == -1) || (key == 50))
    {
      this.scale -= 1;
      if (this.scale == -1) {
        this.scale = maxIndex;
      }
    }
    else
    {
      if ((key == -2) || (key == 56))
      {
        this.scale += 1;
        if (this.scale == maxIndex + 1)
        {
          this.scale = 0;
        }
        return;
      }

      if ((key == 53) || (key == -6))
      {
        // Index 0 only closes the list, and any higher index starts play in the paused state.
        if (this.scale > 0)
        {
          this.score = 3;
          this.paused = true;
          this.isNew = false;
        }
        this.focused = false;
      }
      else if (key == -7)
        this.focused = false;
    }
  }

  private void toggleSound(int key) {
    if ((key == 53) || (key == -6))
    {
      // Flips keyBuf[1] between 0 and 1, but only when it already holds one of those. It is saved
      // only when leaving with the right soft key.
      this.keyBuf[1] = (byte)(1 - this.keyBuf[1]);
    }
    else if (key == -7)
    {
      this.exploded = false;
      saveRecords(0);
    }
  }

  private void enterMenuState() {
    this.score = 2;
    this.soundOn = true;
  }

  public void keyRepeated(int key)
  {
  }

  public void keyReleased(int key)
  {
    switch (key)
    {
    case 49:
      this.hasPower = false;
      break;
    case 50:
      this.showHelp = false;
      break;
    case 51:
      this.dragging = false;
      break;
    case 52:
      this.muted = false;
      break;
    case 53:
      this.loaded = false;
      this.ready = false;
      this.fired = true;
      this.lastKey = 0;
      break;
    case 54:
      this.keyHeld = false;
      break;
    case 56:
      this.touched = false;
      break;
    case 55:
    }

    // Frame 16 marks that no key is held.
    this.frame = 16;
  }

  public void loadImage(short index, String filename)
  {
    try
    {
      // Builds "/name.png" from the jar root. A failed load is ignored and leaves the slot as it
      // was. The index must be 0..3.
      this.images2[index] = Image.createImage(new StringBuffer().append("/").append(filename).append(".png").toString());
    } catch (Exception e) {
    }
  }

  public void unloadImage(short index) {
    this.images2[index] = null;
    // Clearing the slot and requesting collection lets the image memory be reclaimed before the
    // next load.
    System.gc();
  }
}
