/*
 * Builds a daily quiz by taking a fixed bank of questions and drawing five of them in an order
 * that depends only on the epoch day. today hashes the day into a seed. It shuffles all bank
 * indices with that seed and keeps the first PER_DAY. Each picked question then gets its own seed,
 * made from the day seed and its slot, to shuffle its choices and find where the right answer
 * landed. shuffle owns its byte buffer and cursor, so the same seed always gives the same
 * permutation.
 */
package mivotro.core.games

import mivotro.core.crypto.Blake3

/**
 * The daily five questions.
 *
 * Questions are drawn and ordered deterministically from the date, so every device sees the
 * same deck on the same day.
 */
object Trivia {
    /**
     * today keeps this many from the shuffled bank, so a bank smaller than this would yield fewer
     * questions.
     */
    const val PER_DAY = 5

    /**
     * answer is the index in choices of the correct one.
     */
    class Q(val text: String, val choices: List<String>, val answer: Int)

    /**
     * The right answer always goes in first, so answer is 0 until today reorders the choices.
     */
    private fun q(text: String, right: String, vararg wrong: String) =
        Q(text, listOf(right) + wrong, 0) // shuffled per-day below; answer 0 = right before shuffle

    /**
     * Each entry here has one right answer and three wrong ones, so every question has four
     * choices.
     */
    val BANK = listOf(
        q("What is the capital of Ghana?", "Accra", "Kumasi", "Tamale", "Cape Coast"),
        q("In which year did Ghana become independent?", "1957", "1960", "1951", "1966"),
        q("Who was Ghana's first president?", "Kwame Nkrumah", "J. B. Danquah", "Jerry Rawlings", "Kofi Busia"),
        q("Lake Volta is famous for being...", "One of the largest man-made lakes in the world", "The deepest lake in Africa", "A salt lake", "A crater lake"),
        q("Lake Bosomtwe in Ghana was formed by...", "A meteorite impact", "A volcano", "A dam", "A river changing course"),
        q("Before independence, Ghana was called...", "The Gold Coast", "The Ivory Coast", "The Slave Coast", "The Grain Coast"),
        q("How many seeds does an Oware board start with?", "48", "36", "40", "60"),
        q("How many pits does an Oware board have?", "12", "10", "14", "16"),
        q("Which is the largest country in Africa by area?", "Algeria", "Nigeria", "Sudan", "DR Congo"),
        q("Which country in Africa has the most people?", "Nigeria", "Egypt", "Ethiopia", "South Africa"),
        q("What is the longest river in Africa?", "The Nile", "The Congo", "The Niger", "The Volta"),
        q("What is the highest mountain in Africa?", "Kilimanjaro", "Mount Kenya", "Mount Cameroon", "Ras Dashen"),
        q("Which desert covers much of North Africa?", "The Sahara", "The Kalahari", "The Namib", "The Gobi"),
        q("What is the capital of Nigeria?", "Abuja", "Lagos", "Kano", "Ibadan"),
        q("What is the capital of Kenya?", "Nairobi", "Mombasa", "Kampala", "Dodoma"),
        q("What is the capital of Burkina Faso?", "Ouagadougou", "Bamako", "Niamey", "Bobo-Dioulasso"),
        q("What is the capital of Togo?", "Lomé", "Cotonou", "Kara", "Porto-Novo"),
        q("Kente cloth is traditionally associated with which people?", "The Asante and the Ewe", "The Maasai", "The Zulu", "The Berber"),
        q("Which symbols, used on cloth in Ghana, each carry a proverb or idea?", "Adinkra", "Kente", "Batik", "Ndebele"),
        q("What does 'Akwaaba' mean in Twi?", "Welcome", "Thank you", "Goodbye", "Good morning"),
        q("Which crop made Ghana one of the world's biggest exporters?", "Cocoa", "Coffee", "Tea", "Cotton"),
        q("Which planet is closest to the Sun?", "Mercury", "Venus", "Mars", "Earth"),
        q("What is the largest planet in our solar system?", "Jupiter", "Saturn", "Neptune", "Earth"),
        q("What gas do plants take in to make food?", "Carbon dioxide", "Oxygen", "Nitrogen", "Helium"),
        q("Water boils at sea level at...", "100 °C", "90 °C", "120 °C", "80 °C"),
        q("How many bones does an adult human have?", "206", "196", "216", "306"),
        q("What is the hardest natural material?", "Diamond", "Gold", "Iron", "Quartz"),
        q("How many minutes are in a day?", "1,440", "1,200", "1,600", "2,400"),
        q("What is 12 × 12?", "144", "124", "132", "156"),
        q("What is the square root of 81?", "9", "8", "7", "18"),
        q("Bluetooth and Wi-Fi use radio waves. What do they need to work between two phones?", "Nothing but the two phones", "A cell tower", "Mobile data", "A satellite"),
        q("Which ocean lies off the coast of Ghana?", "The Atlantic", "The Indian", "The Pacific", "The Arctic"),
        q("Which line of latitude is closest to Ghana?", "The Equator", "The Tropic of Cancer", "The Arctic Circle", "The Tropic of Capricorn"),
        q("What is the currency of Ghana?", "The cedi", "The naira", "The shilling", "The franc"),
        q("What is the currency of Nigeria?", "The naira", "The cedi", "The rand", "The birr"),
        q("Which animal is known as the 'ship of the desert'?", "The camel", "The horse", "The donkey", "The elephant"),
        q("What is the fastest land animal?", "The cheetah", "The lion", "The leopard", "The antelope"),
        q("Which is the largest land animal?", "The African elephant", "The hippopotamus", "The giraffe", "The rhinoceros"),
        q("How many players does a football team have on the pitch?", "11", "10", "9", "12"),
        q("What is the nickname of Ghana's national football team?", "The Black Stars", "The Super Eagles", "The Indomitable Lions", "The Elephants"),
        q("How many continents are there?", "7", "5", "6", "8"),
        q("Which is the smallest continent?", "Australia", "Europe", "Antarctica", "South America"),
        q("How many sides does a hexagon have?", "6", "5", "7", "8"),
        q("What colour do you get by mixing blue and yellow?", "Green", "Purple", "Orange", "Brown"),
        q("Which body organ pumps blood?", "The heart", "The lungs", "The liver", "The kidneys"),
        q("What is H2O better known as?", "Water", "Salt", "Air", "Sugar"),
        q("In Ludo, which roll usually lets a token leave the yard?", "6", "1", "5", "Any even number"),
        q("How many squares does a chessboard have?", "64", "36", "81", "100"),
    )

    /**
     * Deterministically select and order today's questions from the epoch day. Every device that
     * starts the game the same day sees the same five in the same order.
     */
    fun today(epochDay: Long): List<Q> {
        // The fixed label and the day's decimal digits are the only inputs, so the seed changes
        // with the day and nothing else.
        val seed = Blake3.hash("mivotro trivia".toByteArray(), epochDay.toString().toByteArray())
        // The whole bank is shuffled and then cut to PER_DAY, so no question can appear twice in
        // one day.
        val pick = shuffle(BANK.indices.toList(), seed).take(PER_DAY)
        // idx is 0..4 here, so idx.toByte() gives each slot a distinct byte and a distinct choice
        // seed.
        return pick.mapIndexed { idx, qi ->
            val base = BANK[qi]
            // Each question's choices get their own seed, derived from the day's seed and its slot.
            val order = shuffle(base.choices.indices.toList(), Blake3.hash(seed, byteArrayOf(idx.toByte())))
            // base.answer is 0, the right answer's place before the shuffle. If order is [2, 0, 3,
            // 1], original choice 0 now sits at position 1, so answer becomes 1.
            Q(base.text, order.map { base.choices[it] }, order.indexOf(base.answer))
        }
    }

    /** Fisher–Yates shuffle driven by a byte stream from [seed], re-hashed whenever it runs out. */
    private fun shuffle(items: List<Int>, seed: ByteArray): List<Int> {
        val list = items.toMutableList()
        // buf and i belong to this call and are captured by nextI, so draws continue through the
        // stream instead of restarting.
        var buf = seed
        var i = 0
        // Unbiased bounded draws via rejection sampling (eliminates modulo bias).
        fun nextI(bound: Int): Int {
            while (true) {
                // When fewer than four unread bytes remain, the current buffer is hashed into a
                // fresh one and reading starts again at 0. Any leftover tail bytes are dropped.
                if (i + 4 > buf.size) { buf = Blake3.hash(buf); i = 0 }
                // The four bytes are read big-endian into a Long. Masking each byte with 0xff
                // stops sign extension, so v is in 0..2^32-1.
                val v = ((buf[i].toLong() and 0xff) shl 24) or ((buf[i + 1].toLong() and 0xff) shl 16) or
                        ((buf[i + 2].toLong() and 0xff) shl 8) or (buf[i + 3].toLong() and 0xff)
                // The cursor moves on even when v is rejected, so the next try reads new bytes.
                i += 4
                // For bound 48, 2^32 mod 48 is 16, so values from 4294967280 upward are redrawn.
                // For bound 4 the remainder is 0, and every value is accepted.
                val limit = (1L shl 32) - ((1L shl 32) % bound)
                if (v < limit) return (v % bound).toInt()   // accept only below the multiple-of-bound ceiling
            }
        }
        // Walking from the last index down to 1 and swapping with a j in 0..k gives each
        // permutation the same chance. Index 0 has nothing left to swap with.
        for (k in list.size - 1 downTo 1) {
            val j = nextI(k + 1)
            val t = list[k]; list[k] = list[j]; list[j] = t
        }
        return list
    }
}
