/**
 * Evaluates one scripted condition against the shared game singleton's state. The first element of
 * the short array picks the test and the remaining elements are its arguments. check returns false
 * for any unknown test number. Tests 1, 2 and 6 share compare, where the operator code sits
 * between the two operands.
 */
public final class ConditionChecker
{
    private short[] script;
    private GameScreen game;

    public ConditionChecker(short[] script, ScreenSequence sequence)
    {
        this.script = script;
        this.game = GameScreen.getInstance();
    }

    /**
     * Test 1 fires only once: when a positive score matches, the score is set to -1, so later
     * checks of that score fail the > 0 guard.
     */
    public final boolean check()
    {
        boolean result = false;
        switch (this.script[0])
        {
            case 0:
                if (this.game.played[this.script[1]]) {
                    result = true;
                }
                break;
            case 1:
                if (this.game.scores[this.script[1]] > 0)
                {
                    result = compare(this.game.scores[this.script[1]], this.script[2], this.script[3]);
                    if (result) {
                        this.game.scores[this.script[1]] = -1;
                    }
                }
                break;
            case 2:
                result = compare(this.game.variables[this.script[1]], this.script[2], this.script[3]);
                break;
            case 3:
                // Test 3 succeeds if any queued entry's first byte is 4, 5 or 6, and stops
                // scanning at the first match.
                for (int i = 0; i < this.game.entries.size(); i++)
                {
                    byte[] e = (byte[])this.game.entries.elementAt(i);
                    if ((e[0] == 4) || (e[0] == 5) || (e[0] == 6))
                    {
                        result = true;
                        break;
                    }
                }
                break;
            case 4:
                if ((this.game.turn == this.game.targetDay) && (this.game.hour == this.game.targetSlot)) {
                    result = true;
                }
                break;
            case 5:
                // Test 5 with argument 0 asks whether the game is finished. Any other argument
                // asks the opposite.
                if (this.game.finished)
                {
                    if (this.script[1] == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                else if (this.script[1] == 0) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            case 6:
                result =
                        compare(this.game.money, this.script[1], this.script[2]);
        }

        return result;
    }

    /**
     * Operator 0 means equal, 1 greater than and 2 less than. Any other code yields false. For
     * example, compare(5, 1, 3) is true and compare(5, 2, 3) is false.
     */
    private boolean compare(int v1, int op, int v2)
    {
        boolean result = false;
        switch (op)
        {
            case 0:
                if (v1 == v2) {
                    result = true;
                }
                break;
            case 1:
                if (v1 > v2) {
                    result = true;
                }
                break;
            case 2:
                if (v1 < v2) {
                    result = true;
                }
                break;
        }
        return result;
    }
}
