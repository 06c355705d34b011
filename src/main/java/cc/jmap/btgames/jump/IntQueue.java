/*
 * Holds up to five int values in a six-slot ring, with -1 marking empty slots. push appends after
 * tail, and remove can take a value from the front, the back or the middle, closing a middle gap
 * by shifting older items forward. head and tail are never wrapped; each access reduces them
 * modulo capacity, so size() is their plain difference.
 */
package cc.jmap.btgames.jump;

// Circular buffer of ints; live items sit at head+1 .. tail
public final class IntQueue {
  private static int capacity = 6;

  private int[]      items;
  private int        tail;
  private int        head;

  public IntQueue() {
      this.tail = 0;
      this.head = 0;
      this.items = new int[IntQueue.capacity];
      for (int i = 0; i < IntQueue.capacity; i++) {
          this.items[i] = -1;
      }
  }

  public final void push(int value) {
      // One slot always stays free, so a full queue (tail one step behind head) differs from an
      // empty one (tail equal to head); a sixth push is logged and dropped.
      int nextTail = (this.tail + 1) % IntQueue.capacity;
      if (nextTail == this.head % IntQueue.capacity) {
          Log.log("Queue Overflow");
          return;
      }
      this.items[nextTail] = value;
      this.tail++;
  }

  public final int tailIndex() {
      return this.tail;
  }

  public final int headIndex() {
      return this.head;
  }

  public final int get(int idx) {
      return this.items[idx % IntQueue.capacity];
  }

  // Removes value from queue and compacts remaining items toward head
  public final void remove(int value) {
      // The scan covers the whole array, not just the live range, and takes the lowest-index slot
      // holding value; an absent value returns with nothing changed.
      int slot = -1;
      for (int i = 0; i < IntQueue.capacity; i++) {
          if (this.items[i] == value) {
              slot = i;
              break;
          }
      }
      if (slot == -1) return;

      if (slot == (this.head + 1) % IntQueue.capacity) {
          // Case 1: matches first active slot — fast head advance
          this.items[slot] = -1;
          this.head++;
      } else if (slot == this.tail % IntQueue.capacity) {
          // Case 2: matches tail — fast tail retract
          this.items[slot] = -1;
          this.tail--;
      } else {
          // Case 3: any other slot — shift the items before it one place toward it
          int delta = 0;
          // delta counts slots from head up to slot, wrapping if needed. E.g. head=4, tail=8 (live
          // 5,0,1,2), removing slot 0: 0 is below 4, so delta=(6-4)+0=2, cursor=6, and the loop
          // copies slot 5 into 0 and slot 4 into 5.
          if (this.tail % IntQueue.capacity > this.head % IntQueue.capacity) {
              delta = slot - this.head % IntQueue.capacity;
          } else if (slot > this.head % IntQueue.capacity) {
              delta = slot - this.head % IntQueue.capacity;
          } else {
              delta = (IntQueue.capacity - this.head % IntQueue.capacity) + slot;
          }
          Log.log("gap=" + delta);
          int cursor = this.head + delta;
          Log.log("rmIdx = " + cursor);

          for (int j = 0; j < delta; j++) {
              this.items[(cursor - j) % IntQueue.capacity] = this.items[(cursor - 1 - j) % IntQueue.capacity];
          }
          // After the shift, slot head+1 holds only the copy taken from the head slot, so it is
          // cleared and head advances, shrinking size by one.
          this.items[(this.head + 1) % IntQueue.capacity] = -1;
          this.head++;
          Log.log("remove middle item");
      }
  }

  public final int size() {
      return this.tail - this.head;
  }

  public final void clear() {
      this.tail = 0;
      this.head = 0;
      for (int i = 0; i < IntQueue.capacity; i++) {
          this.items[i] = -1;
      }
  }
}
