/**
 * Runs a sequence-tracing puzzle: dealRound picks distinct digit frames, lays them as a connected
 * orthogonal path on a small grid, fills every other cell with further distinct digits and lays
 * out a progress bar showing the sequence. onFire moves the cursor one cell per pressed direction;
 * entering the cell holding the next sequence digit extends the bar and recomputes the connector
 * piece of each reached cell, otherwise lose is called. finishRound, unless type is 2, starts an
 * end animation that updateIdle plays out before dealing again. drawFrame and drawOverlay render
 * the frame, staff, bar, sequence and grid from the shared fields, and the onLoad, onConfigure and
 * onUnload hooks share resource ids 114 and 115.
 */
public final class PathPuzzleScreen extends MiniGame {
  /**
   * Sum over the sequence of 8 plus each digit's frame value at index 2, in pixels; used to center
   * the sequence inside the 128-pixel staff.
   */
  public int totalLength;
  /**
   * Pixel distance from barPositions[0] to the end of the last reached digit; drawOverlay clips
   * the bar to this width.
   */
  public int barLength;
  public int gridX;
  public int gridY;
  public int gridCols;
  public int gridRows;
  public int cursorCol;
  public int cursorRow;
  public int tileCount;
  public int barX;
  public int tileWidth;
  public int panelWidth;
  /**
   * Offsets per direction index used by the path walk: 0 is row -1, 1 is row +1, 2 is column -1, 3
   * is column +1. The two arrays must stay index-aligned.
   */
  public int deltaX[] = new int[] { 0, 0, -1, 1 };
  public int deltaY[] = new int[] { -1, 1, 0, 0 };
  private SpriteSet digitSheet;
  /**
   * Index of the next sequence digit to match. It starts at 1 because dealRound puts the cursor on
   * the cell of digits[0]; it also rises after a wrong move.
   */
  private int step = 0;
  private int[] digits;
  /**
   * Grid cell (column, row) of each matched digit, filled in order up to step; connector pieces
   * are derived from consecutive entries.
   */
  private int[][] pathCells;
  /**
   * Left x of each sequence digit on the bar, plus one extra entry for the end of the last digit,
   * so entry i + 1 minus entry 0 is the bar length after i + 1 digits.
   */
  private int[] barPositions;
  /**
   * Digit frame shown in each cell, indexed [row][column]; -1 only while dealing, before the fill
   * loop runs.
   */
  private int[][] gridDigits;
  /**
   * Connector piece frame per cell, or -1 when the cell is not on the traced path; 0 marks the
   * start cell.
   */
  private int[][] gridDirections;
  /**
   * True from finishRound until the end animation finishes; onFire ignores input meanwhile.
   */
  private boolean roundEnding = false;
  /**
   * Insets of the play panel inside the area; panelWidth subtracts leftMargin and rightMargin plus
   * 6 more pixels.
   */
  public static int leftMargin = 19;
  public static int topMargin = 4;
  public static int rightMargin = 1;

  public PathPuzzleScreen() {}

  /**
   * Marks the two sprite resources loaded so onConfigure can fetch them; onUnload releases the
   * same ids.
   */
  public final void onLoad() {
    ResourceManager resources = ResourceManager.getInstance();
    resources.markLoaded(115);
    resources.markLoaded(114);
    this.resourceId = 1009;
  }

  public final void onUnload() {
    ResourceManager resources = ResourceManager.getInstance();
    resources.unloadResource(115);
    resources.unloadResource(114);
  }

  public final void onConfigure(int[] params) {
    ResourceManager resources = ResourceManager.getInstance();
    this.frameSprite = (SpriteSet) resources.getResource(115);
    // Index 2 of a sprite frame value is used as a horizontal extent and index 3 as a vertical one
    // throughout this class.
    MiniGame.frameWidth = this.frameSprite.frameValueAt(0, 0, 2);
    this.frameHeight = this.frameSprite.frameValueAt(0, 0, 3);
    MiniGame.hudX = 0;
    this.digitSheet = (SpriteSet) resources.getResource(114);
    // Example: with areaWidth 240 the panel is 240 - 1 - 19 - 6 = 214 pixels wide.
    this.panelWidth = this.areaWidth - rightMargin - leftMargin - 6;
    // Centers the 128-pixel staff in the panel; subtraction binds before the shift, so a 214 panel
    // gives (214 - 128) >> 1 = 43.
    this.barX = this.panelWidth - 128 >> 1;
    this.tileWidth = this.frameSprite.frameValueAt(0, 1, 2);
    // Number of whole middle tiles drawn by drawFrame; the remainder of the division is dropped.
    this.tileCount = this.panelWidth / this.tileWidth;
  }

  public final void onReady() {
    // Places the grid 24 pixels below the panel top; with topMargin 4 this is hudY + 28.
    this.gridY = MiniGame.hudY + topMargin + 5 + 24 - 5;
  }

  // ============================================================
  // Puzzle initialization and path generation
  // ============================================================
  public final void dealRound() {
    // roundsPlayed counts each call; the redeal on a dead end undoes its own increment first.
    this.roundsPlayed++;
    this.step = 1;
    this.barLength = 0;

    int difficulty = this.getLevel();
    // Each frame of sequence 0 in the digit sheet is one token, kept as a character from '0'
    // upward so deleteCharAt can remove a used one and no digit is chosen twice across the
    // sequence and the fill.
    int tokenCount = this.digitSheet.frameCountAt(0);
    StringBuffer availableTokens = new StringBuffer(tokenCount);
    for (int idx = 0; idx < tokenCount; ++idx) {
      availableTokens.append((char) (48 + idx));
    }

    int pathLength = 0;

    // --- Determine path length (steps) and grid dimensions from difficulty tier ---
    switch (difficulty) {
    // Tiers 0 through 8 raise the sequence length and grid size; tiers 4 and 6 use a fixed length
    // of 6.
    case 0:
      pathLength = MiniGame.randomInRange(3, 4);
      this.gridCols = 3;
      this.gridRows = 3;
      break;

    case 1:
      pathLength = MiniGame.randomInRange(4, 5);
      this.gridCols = 3;
      this.gridRows = 3;
      break;

    case 2:
      pathLength = MiniGame.randomInRange(4, 5);
      this.gridCols = 4;
      this.gridRows = 3;
      break;

    case 3:
      pathLength = MiniGame.randomInRange(5, 6);
      this.gridCols = 4;
      this.gridRows = 3;
      break;

    case 4:
      pathLength = 6;
      this.gridCols = 4;
      this.gridRows = 3;
      break;

    case 5:
      pathLength = MiniGame.randomInRange(5, 6);
      this.gridCols = 5;
      this.gridRows = 3;
      break;

    case 6:
      pathLength = 6;
      this.gridCols = 5;
      this.gridRows = 3;
      break;

    case 7:
      pathLength = MiniGame.randomInRange(5, 6);
      this.gridCols = 5;
      this.gridRows = 4;
      break;

    case 8:
      pathLength = MiniGame.randomInRange(6, 7);
      this.gridCols = 5;
      this.gridRows = 4;
    }

    // --- Allocate grid and generate a random solvable path through it ---
    this.gridDigits = new int[this.gridRows][this.gridCols];
    this.gridDirections = new int[this.gridRows][this.gridCols];
    this.cursorCol = 1;
    this.cursorRow = 1;
    // The three arrays are sized from pathLength; barPositions has one more slot for the end
    // position.
    this.digits = new int[pathLength];
    this.pathCells = new int[pathLength][2];
    this.barPositions = new int[pathLength + 1];
    this.totalLength = 0;

    int idx;
    // --- Pick random digits for the path sequence ---
    for (idx = 0; idx < pathLength; ++idx) {
      // Draws without replacement, so the sequence never repeats a digit.
      int pick = MiniGame.randomInRange(0,
        availableTokens.length() - 1);
      int digit = availableTokens.charAt(pick) - 48;
      this.digits[idx] = digit;
      // Each digit takes its frame value at index 2 plus an 8-pixel gap.
      this.totalLength += 8 + this.digitSheet.frameValueAt(0, digit, 2);
      availableTokens.deleteCharAt(pick);
    }

    // --- Compute pixel positions for each digit on the progress bar ---
    int startX = MiniGame.hudX + leftMargin + this.barX + ((128 - this.totalLength) >> 1);
    // Centers the sequence in the staff: a totalLength of 100 puts the first digit (128 - 100) >>
    // 1 = 14 pixels past the staff start.
    this.barPositions[0] = startX;

    int digitValue;
    // Running sum: with digit widths 6 and 9 the positions are startX, startX + 14 and startX +
    // 31.
    for (idx = 1; idx <= pathLength; ++idx) {
      digitValue = this.digits[idx - 1];
      this.barPositions[idx] = this.barPositions[idx - 1] + 8 + this.digitSheet.frameValueAt(0, digitValue, 2);
    }

    // The bar starts out covering digits[0], which counts as reached because the cursor begins on
    // its cell.
    this.barLength = this.barPositions[1] - this.barPositions[0];

    // --- Clear grid to unoccupied state ---
    int px;
    int py;
    // idx indexes rows and py columns in this loop; py is then reused as the walk's row.
    for (idx = 0; idx < this.gridRows; ++idx) {
      for (py = 0; py < this.gridCols; ++py) {
        this.gridDigits[idx][py] = -1;
        this.gridDirections[idx][py] = -1;
      }
    }

    // --- Walk through grid to place the solution path ---
    px = MiniGame.randomInRange(0, this.gridCols - 1);
    // The walk starts on a random cell, which becomes the cursor position and gets piece 0 so it
    // is visible before any move.
    py = MiniGame.randomInRange(0, this.gridRows - 1);
    this.cursorCol = px;
    this.cursorRow = py;
    this.gridDirections[this.cursorRow][this.cursorCol] = 0;
    this.pathCells[0][0] = this.cursorCol;
    this.pathCells[0][1] = this.cursorRow;
    this.gridDigits[py][px] = this.digits[0];

    boolean hasMove;
    // Each step extends the path to a free neighbour that itself has at least one free neighbour,
    // a one-step lookahead against immediate dead ends.
    for (int value = 1; value < pathLength; ++value) {
      StringBuffer neighbors = new StringBuffer(4);
      hasMove = false;

      for (int dir = 0; dir < 4; ++dir) {
        int nx = px + this.deltaX[dir];
        int ny = py + this.deltaY[dir];
        if (nx > -1 && ny > -1 && nx < this.gridCols && ny < this.gridRows
          && this.gridDigits[ny][nx] == -1) {
          // Counts free cells around the candidate; the current cell is already occupied, so it
          // never counts.
          int freeExits = 0;

          for (int exitDir = 0; exitDir < 4; ++exitDir) {
            int exitX = nx + this.deltaX[exitDir];
            int exitY = ny + this.deltaY[exitDir];
            if (exitX > -1 && exitY > -1 && exitX < this.gridCols
              && exitY < this.gridRows && this.gridDigits[exitY][exitX] == -1) {
              ++freeExits;
            }
          }

          if (freeExits > 0) {
            // Direction indices are stored as decimal characters and turned back by subtracting 48
            // below.
            neighbors.append(dir);
            hasMove = true;
          }
        }
      }

      // Only the digits are placed along the walk; pathCells beyond entry 0 is filled by the
      // player's moves.
      if (hasMove) {
        int chosenDir = neighbors.charAt(MiniGame.randomInRange(
          0, neighbors.length() - 1)) - 48;
        px += this.deltaX[chosenDir];
        py += this.deltaY[chosenDir];
        this.gridDigits[py][px] = this.digits[value];
      } else {
        this.roundsPlayed--; // a dead end deals again: one round, and the new deal is complete
        this.dealRound();
        return;
      }
    }

    // --- Fill remaining empty cells with unused digits ---
    for (idx = 0; idx < this.gridRows; ++idx) {
      // Cells off the path get tokens the sequence did not use, so each sequence digit sits in
      // exactly one cell and a move matches only on the next path cell.
      for (py = 0; py < this.gridCols; ++py) {
        if (this.gridDigits[idx][py] == -1) {
          digitValue = MiniGame.randomInRange(0,
            availableTokens.length() - 1);
          int digit = availableTokens.charAt(digitValue) - 48;
          this.gridDigits[idx][py] = digit;
          availableTokens.deleteCharAt(digitValue);
        }
      }
    }

    // Centers the 25-pixel cells: a 214 panel with 4 columns gives (214 - 100) >> 1 = 57 pixels
    // past the left margin.
    this.gridX = MiniGame.hudX + leftMargin + ((this.panelWidth
      - (this.gridCols * 25) - 0) >> 1);
    // enterPlay runs only after the grid and bar are complete.
    this.enterPlay();
    this.highlighted = true;
  }

  // ============================================================
  // Input handling
  // ============================================================
  public final void onFire() {
    // Moves are ignored while the end animation plays.
    if (this.roundEnding) {
      return;
    }

    int touchCol;
    int digit;
    int px;
    int py;
    int direction;
    int dir;
    int digitCol;
    int sideFlag;
    int localBias;
    int ny;
    int nx;
    int piece;
    // One direction is handled per call, checked in the order left, right, up, down. Each branch
    // moves only when the new cell is inside the grid, then compares its digit with digits[step].
    if (GameScreen.getInstance().isKeyDown(524288)) {
      // Move cursor left
      if (this.cursorCol > 0) {
        --this.cursorCol;
        digit = this.gridDigits[this.cursorRow][this.cursorCol];
        // The first test stops matching once every digit is reached; a wrong digit, or any move
        // after that, calls lose. step rises either way, so a later move compares against the
        // following digit.
        if (this.step + 1 < this.barPositions.length && digit == this.digits[this.step]) {
          // Correct digit – extend the progress bar
          this.barLength = this.barPositions[this.step + 1] - this.barPositions[0];
          this.pathCells[this.step][0] = this.cursorCol;
          this.pathCells[this.step][1] = this.cursorRow;

          // Recomputes the piece of every reached cell from its neighbours in pathCells, since
          // adding a cell changes the piece of the cell before it.
          for (int cell = 0; cell <= this.step; ++cell) {
            localBias = 0;
            dir = 0;
            sideFlag = 0;
            int exit = 0;
            // exit marks a path neighbour to the right, sideFlag one to the left, dir one below
            // and localBias one above.
            int prev = cell - 1;
            int next = cell + 1;
            direction = -1;
            touchCol = this.pathCells[cell][0];
            int locRow = this.pathCells[cell][1];

            if (prev >= 0) {
              px = this.pathCells[prev][0];
              py = this.pathCells[prev][1];
              if (px > touchCol) {
                exit = 1;
              }
              if (px < touchCol) {
                sideFlag = 1;
              }
              if (py > locRow) {
                dir = 1;
              }
              if (py < locRow) {
                localBias = 1;
              }
            }

            if (next <= this.step) {
              px = this.pathCells[next][0];
              py = this.pathCells[next][1];
              if (px > touchCol) {
                exit = 1;
              }
              if (px < touchCol) {
                sideFlag = 1;
              }
              if (py > locRow) {
                dir = 1;
              }
              if (py < locRow) {
                localBias = 1;
              }
            }

            // Pieces: 5 left and right, 6 right and above, 7 right and below, 8 above and below, 9
            // above and left, 10 left and below; 1 to 4 are right, left, above or below alone.
            // Example: a cell entered from the left whose next cell is below gets 10.
            if (sideFlag != 0 && exit != 0) {
              direction = 5;
            } else if (exit != 0 && localBias != 0) {
              direction = 6;
            } else if (exit != 0 && dir != 0) {
              direction = 7;
            } else if (localBias != 0 && dir != 0) {
              direction = 8;
            } else if (localBias != 0 && sideFlag != 0) {
              direction = 9;
            } else if (sideFlag != 0 && dir != 0) {
              direction = 10;
            } else if (exit != 0) {
              direction = 1;
            } else if (sideFlag != 0) {
              direction = 2;
            } else if (localBias != 0) {
              direction = 3;
            } else if (dir != 0) {
              direction = 4;
            }

            this.gridDirections[locRow][touchCol] = direction;
          }

          // Reaching the last digit wins; step + 1 then equals barPositions.length, so later moves
          // fail the first test.
          if (this.step >= this.digits.length - 1) {
            this.win(true);
          }
        } else {
          this.lose(true);
        }

        ++this.step;
      }
    } else if (GameScreen.getInstance().isKeyDown(1048576)) {
      // Move cursor right
      if (this.cursorCol < this.gridCols - 1) {
        ++this.cursorCol;
        digit = this.gridDigits[this.cursorRow][this.cursorCol];
        if (this.step + 1 < this.barPositions.length && digit == this.digits[this.step]) {
          this.barLength = this.barPositions[this.step + 1] - this.barPositions[0];
          this.pathCells[this.step][0] = this.cursorCol;
          this.pathCells[this.step][1] = this.cursorRow;

          // Same piece recomputation as the left branch, after a move to the right.
          for (int cell = 0; cell <= this.step; ++cell) {
            localBias = 0;
            dir = 0;
            sideFlag = 0;
            int exit = 0;
            int prev = cell - 1;
            int next = cell + 1;
            direction = -1;
            touchCol = this.pathCells[cell][0];
            int locRow = this.pathCells[cell][1];

            if (prev >= 0) {
              px = this.pathCells[prev][0];
              py = this.pathCells[prev][1];
              if (px > touchCol) {
                exit = 1;
              }
              if (px < touchCol) {
                sideFlag = 1;
              }
              if (py > locRow) {
                dir = 1;
              }
              if (py < locRow) {
                localBias = 1;
              }
            }

            if (next <= this.step) {
              px = this.pathCells[next][0];
              py = this.pathCells[next][1];
              if (px > touchCol) {
                exit = 1;
              }
              if (px < touchCol) {
                sideFlag = 1;
              }
              if (py > locRow) {
                dir = 1;
              }
              if (py < locRow) {
                localBias = 1;
              }
            }

            if (sideFlag != 0 && exit != 0) {
              direction = 5;
            } else if (exit != 0 && localBias != 0) {
              direction = 6;
            } else if (exit != 0 && dir != 0) {
              direction = 7;
            } else if (localBias != 0 && dir != 0) {
              direction = 8;
            } else if (localBias != 0 && sideFlag != 0) {
              direction = 9;
            } else if (sideFlag != 0 && dir != 0) {
              direction = 10;
            } else if (exit != 0) {
              direction = 1;
            } else if (sideFlag != 0) {
              direction = 2;
            } else if (localBias != 0) {
              direction = 3;
            } else if (dir != 0) {
              direction = 4;
            }

            this.gridDirections[locRow][touchCol] = direction;
          }

          if (this.step >= this.digits.length - 1) {
            this.win(true);
          }
        } else {
          this.lose(true);
        }

        ++this.step;
      }
    } else if (GameScreen.getInstance().isKeyDown(131072)) {
      // Move cursor up
      if (this.cursorRow > 0) {
        --this.cursorRow;
        digit = this.gridDigits[this.cursorRow][this.cursorCol];
        if (this.step + 1 < this.barPositions.length && digit == this.digits[this.step]) {
          this.barLength = this.barPositions[this.step + 1] - this.barPositions[0];
          this.pathCells[this.step][0] = this.cursorCol;
          this.pathCells[this.step][1] = this.cursorRow;

          // Here digitCol marks a neighbour to the right, py one to the left, sideFlag one below
          // and dir one above; the piece codes come out the same as in the left and right
          // branches.
          for (localBias = 0; localBias <= this.step; ++localBias) {
            dir = 0;
            sideFlag = 0;
            py = 0;
            digitCol = 0;
            int prev = localBias - 1;
            int next = localBias + 1;
            piece = -1;
            nx = this.pathCells[localBias][0];
            ny = this.pathCells[localBias][1];

            if (prev >= 0) {
              px = this.pathCells[prev][0];
              int otherY = this.pathCells[prev][1];
              if (px > nx) {
                digitCol = 1;
              }
              if (px < nx) {
                py = 1;
              }
              if (otherY > ny) {
                sideFlag = 1;
              }
              if (otherY < ny) {
                dir = 1;
              }
            }

            if (next <= this.step) {
              px = this.pathCells[next][0];
              int otherY = this.pathCells[next][1];
              if (px > nx) {
                digitCol = 1;
              }
              if (px < nx) {
                py = 1;
              }
              if (otherY > ny) {
                sideFlag = 1;
              }
              if (otherY < ny) {
                dir = 1;
              }
            }

            if (py != 0 && digitCol != 0) {
              piece = 5;
            } else if (digitCol != 0 && dir != 0) {
              piece = 6;
            } else if (digitCol != 0 && sideFlag != 0) {
              piece = 7;
            } else if (dir != 0 && sideFlag != 0) {
              piece = 8;
            } else if (dir != 0 && py != 0) {
              piece = 9;
            } else if (py != 0 && sideFlag != 0) {
              piece = 10;
            } else if (digitCol != 0) {
              piece = 1;
            } else if (py != 0) {
              piece = 2;
            } else if (dir != 0) {
              piece = 3;
            } else if (sideFlag != 0) {
              piece = 4;
            }

            this.gridDirections[ny][nx] = piece;
          }

          if (this.step >= this.digits.length - 1) {
            this.win(true);
          }
        } else {
          this.lose(true);
        }

        ++this.step;
      }
    } else if (GameScreen.getInstance().isKeyDown(262144)) {
      // Move cursor down
      if (this.cursorRow < this.gridRows - 1) {
        ++this.cursorRow;
        digit = this.gridDigits[this.cursorRow][this.cursorCol];
        if (this.step + 1 < this.barPositions.length && digit == this.digits[this.step]) {
          this.barLength = this.barPositions[this.step + 1] - this.barPositions[0];
          this.pathCells[this.step][0] = this.cursorCol;
          this.pathCells[this.step][1] = this.cursorRow;

          for (localBias = 0; localBias <= this.step; ++localBias) {
            dir = 0;
            sideFlag = 0;
            py = 0;
            digitCol = 0;
            int prev = localBias - 1;
            int next = localBias + 1;
            piece = -1;
            nx = this.pathCells[localBias][0];
            ny = this.pathCells[localBias][1];

            if (prev >= 0) {
              px = this.pathCells[prev][0];
              int otherY = this.pathCells[prev][1];
              if (px > nx) {
                digitCol = 1;
              }
              if (px < nx) {
                py = 1;
              }
              if (otherY > ny) {
                sideFlag = 1;
              }
              if (otherY < ny) {
                dir = 1;
              }
            }

            if (next <= this.step) {
              px = this.pathCells[next][0];
              int otherY = this.pathCells[next][1];
              if (px > nx) {
                digitCol = 1;
              }
              if (px < nx) {
                py = 1;
              }
              if (otherY > ny) {
                sideFlag = 1;
              }
              if (otherY < ny) {
                dir = 1;
              }
            }

            if (py != 0 && digitCol != 0) {
              piece = 5;
            } else if (digitCol != 0 && dir != 0) {
              piece = 6;
            } else if (digitCol != 0 && sideFlag != 0) {
              piece = 7;
            } else if (dir != 0 && sideFlag != 0) {
              piece = 8;
            } else if (dir != 0 && py != 0) {
              piece = 9;
            } else if (py != 0 && sideFlag != 0) {
              piece = 10;
            } else if (digitCol != 0) {
              piece = 1;
            } else if (py != 0) {
              piece = 2;
            } else if (dir != 0) {
              piece = 3;
            } else if (sideFlag != 0) {
              piece = 4;
            }

            this.gridDirections[ny][nx] = piece;
          }

          if (this.step >= this.digits.length - 1) {
            this.win(true);
          }
        } else {
          this.lose(true);
        }

        ++this.step;
      }
    }
  }

  /**
   * Type 2 uses the superclass ending; any other type starts the local end animation and resets
   * frame so updateIdle can time it.
   */
  public final void finishRound() {
    if (this.type == 2) {
      super.finishRound();
    } else {
      this.roundEnding = true;
      this.frame = 0;
    }
  }

  public final void updateIdle() {
    if (this.roundEnding) {
      // Once frame reaches the frame count of sprite sequence 1 the animation is over and a new
      // round is dealt; the gauge is not updated meanwhile.
      if (this.frame >= this.frameSprite.frameCountAt(1)) {
        this.roundEnding = false;
        this.dealRound();
      }
    } else {
      this.updateGauge();
    }
  }

  /**
   * Draws the left cap, tileCount middle tiles from hudX + frameWidth, the right cap at areaWidth
   * - rightMargin, then fills the 130-pixel-high panel.
   */
  public final void drawFrame(Painter painter) {
    this.frameSprite.drawFrame(painter, 0, 0, 0, MiniGame.hudY);
    int px = MiniGame.hudX + MiniGame.frameWidth;

    for (int pos = 0; pos < this.tileCount; ++pos) {
      this.frameSprite.drawFrame(painter, 0, 1, px, MiniGame.hudY);
      px += this.tileWidth;
    }

    this.frameSprite.drawFrame(painter, 0, 2,
      this.areaWidth - rightMargin, MiniGame.hudY);
    painter.setColor(13946546);
    painter.fillRect(MiniGame.hudX + leftMargin, MiniGame.hudY
      + topMargin, this.panelWidth, 130);
  }

  public final void drawOverlay(Painter painter) {
    painter.setColor(11380611);
    int pad = 0;
    // Same x as used for barPositions in dealRound, so the bar and digits line up with the staff.
    int startX = MiniGame.hudX + leftMargin + this.barX;
    int lineY = MiniGame.hudY + topMargin + 5;

    // --- Draw background staff lines ---
    for (int line = 0; line < 5; ++line) {
      int lineAt = lineY + 4 * line;
      painter.drawLine(startX, lineAt, startX + 128, lineAt);
    }

    // The bar is drawn in clipped pieces: the start cap, repeated 17-pixel segments, then, with
    // the clip shifted 8 pixels right, the end piece at barPositions[0] + barLength.
    painter.setClip(this.barPositions[0], lineY, this.barLength, 45);
    this.digitSheet.drawFrame(painter, 1, 4, this.barPositions[0], lineY);
    // Example: barLength 42 gives (42 - 8) / 17 = 2 segments, at offsets 8 and 25.
    int ticks = (this.barLength - 8) / 17;

    for (pad = 0; pad < ticks; ++pad) {
      this.digitSheet.drawFrame(painter, 1, 3, this.barPositions[0] + 8
        + pad * 17, lineY);
    }

    painter.setClip(this.barPositions[0] + 8, lineY, this.barLength, 45);
    this.digitSheet.drawFrame(painter, 1, 1, this.barPositions[0]
      + this.barLength, lineY);
    // The clip is reset to the full screen before the digits and grid are drawn.
    painter.setClip(0, 0, MiniGame.getScreenWidth(),
                    MiniGame.screenHeight);
    int digitY = lineY + 16;

    int pos;
    // Reached digits use sprite sequence 3 and pending ones sequence 0.
    for (pos = 0; pos < this.digits.length; ++pos) {
      if (pos < this.step) {
        this.digitSheet.drawFrame(painter, 3, this.digits[pos],
          this.barPositions[pos], digitY);
      } else {
        this.digitSheet.drawFrame(painter, 0, this.digits[pos],
          this.barPositions[pos], digitY);
      }
    }

    int cellX;
    int cellY;
    for (pos = 0; pos < this.gridRows; ++pos) {
      for (int col = 0; col < this.gridCols; ++col) {
        cellX = this.gridX + col * 25;
        cellY = this.gridY + pos * 25;
        painter.drawRect(cellX, cellY, 25, 25);
        pad = this.gridDigits[pos][col];
        int digitH = this.digitSheet.frameValueAt(0, pad, 3);
        int digitW = this.digitSheet.frameValueAt(0, pad, 2);
        if (this.gridDirections[pos][col] != -1) { // If the cell has a direction, draw it
          // While step is at most 1 the start piece blinks, shown 5 of every 10 frames; after the
          // first move it is drawn steadily.
          if (this.step > 1 || this.frame % 10 < 5) {
            this.digitSheet.drawFrame(painter, 2,
              this.gridDirections[pos][col], cellX, cellY);
          }

          // Digits are centered horizontally; the y uses (25 + digitH) >> 1, so a 9-pixel digit is
          // placed 17 pixels below the cell top.
          this.digitSheet.drawFrame(painter, 3, pad, cellX + (25 - digitW >> 1), cellY + (25 + digitH >> 1));
        } else {
          this.digitSheet.drawFrame(painter, 0, pad, cellX + (25 - digitW >> 1), cellY + (25 + digitH >> 1));
        }
      }
    }

    if (this.roundEnding) {
      // The end animation is drawn at x 0 from its third frame on, and at the right frame edge
      // before that.
      if (this.frame > 1) {
        cellX = 0;
      } else {
        cellX = this.areaWidth - rightMargin;
      }

      this.frameSprite.drawFrame(painter, 1, this.frame,
        cellX, MiniGame.hudY);
    }

  }

}
