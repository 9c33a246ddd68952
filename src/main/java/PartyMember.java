/**
 * Adds hp, mp and atk counters to ProgressSlot for party entries.
 */
class PartyMember extends ProgressSlot {

   int hp;
   int mp;
   int atk;
}
