/*
 * Checks that kanban boards belong to the user in the request context. Each user has their own
 * board numbers, their own default board and their own list, and cannot see or delete another
 * user's boards. The test also covers create defaults, partial update and moving the default flag.
 * It checks that creating a board with a deleted board's number brings that board back. All calls
 * go through KanbanHelper's static methods and the shared SampleStore, so the store is reset first
 * and the context is switched by hand.
 */
package kd.epm.epic.business.kanban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.epm.epic.business.SampleStore;

class KanbanHelperTest {

    /**
     * Sets only number, name and config and passes nulls through, so the test can see which fields
     * create and update fill in or leave as they were.
     */
    private static KanbanItemDTO input(String number, String name, String config) {
        KanbanItemDTO dto = new KanbanItemDTO();
        dto.setNumber(number);
        dto.setName(name);
        dto.setConfigJson(config);
        return dto;
    }

    /**
     * Does a linear search by the string id and returns null when the board is absent. DTO ids are
     * strings while the helper methods take longs, hence the Long.parseLong calls below.
     */
    private static KanbanItemDTO find(List<KanbanItemDTO> list, String id) {
        return list.stream().filter(k -> k.getId().equals(id)).findFirst().orElse(null);
    }

    @Test
    void boardsOfTheCurrentUser() {
        SampleStore.reset();
        // A board made by user 2 with the same number K1 that the current user uses below, so
        // numbers are only unique per user.
        RequestContext other = new RequestContext();
        other.setCurrUserId(2L);
        RequestContext.set(other);
        long foreignId = Long.parseLong(KanbanHelper.createKanban(input("K1", "其他人", "{}")).getId());
        // With the context cleared, the calls below run as a user other than 2, and everything
        // that follows relies on that difference.
        RequestContext.set(null);

        KanbanItemDTO first = KanbanHelper.createKanban(input("K1", "经营看板", "{\"cards\":[1]}"));
        KanbanItemDTO second = KanbanHelper.createKanban(input("K2", null, null));
        // A user's first board becomes their default and later ones do not, and a null name
        // becomes "新看板".
        assertTrue(first.getIsDefault());
        assertFalse(second.getIsDefault());
        assertEquals("新看板", second.getName());
        // createdAt is a UTC timestamp string to the second: four-digit year, month, day, T, time
        // and a trailing Z.
        assertTrue(first.getCreatedAt().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // Two boards, not three: user 2's board is left out of the list and cannot be read or
        // deleted, and delete reports false instead of throwing.
        assertEquals(2, KanbanHelper.listKanbans().size());
        assertNull(find(KanbanHelper.listKanbans(), String.valueOf(foreignId)));
        assertNull(KanbanHelper.getKanbanDetail(foreignId));
        assertFalse(KanbanHelper.deleteKanban(foreignId));

        long firstId = Long.parseLong(first.getId());
        long secondId = Long.parseLong(second.getId());
        // An update with null number and name keeps the stored name and replaces only the config.
        KanbanItemDTO updated = KanbanHelper.updateKanban(secondId, input(null, null, "{\"cards\":[2]}"));
        assertEquals("新看板", updated.getName());
        assertEquals("{\"cards\":[2]}", KanbanHelper.getKanbanDetail(secondId).getConfigJson());

        // Moving the default clears the flag on the old default, so exactly one board stays
        // default.
        assertTrue(KanbanHelper.setDefaultKanban(secondId));
        List<KanbanItemDTO> list = KanbanHelper.listKanbans();
        assertTrue(find(list, second.getId()).getIsDefault());
        assertFalse(find(list, first.getId()).getIsDefault());
        assertFalse(KanbanHelper.setDefaultKanban(foreignId));

        assertTrue(KanbanHelper.deleteKanban(firstId));
        assertNull(KanbanHelper.getKanbanDetail(firstId));
        assertEquals(1, KanbanHelper.listKanbans().size());
        // the same number again revives the deleted board under its id
        KanbanItemDTO revived = KanbanHelper.createKanban(input("K1", "经营看板2", null));
        assertEquals(first.getId(), revived.getId());
        // The revived board keeps its old config because the new input's config is null.
        assertEquals("{\"cards\":[1]}", revived.getConfigJson());
        assertEquals(2, KanbanHelper.listKanbans().size());
        // a deleted default board comes back without its old default flag once another is the default
        assertTrue(KanbanHelper.deleteKanban(secondId));
        assertTrue(KanbanHelper.setDefaultKanban(firstId));
        assertFalse(KanbanHelper.createKanban(input("K2", null, null)).getIsDefault());

        // User 2 still sees only their own board, and it is default as their first one.
        RequestContext.set(other);
        List<KanbanItemDTO> others = KanbanHelper.listKanbans();
        assertEquals(1, others.size());
        assertEquals("其他人", others.get(0).getName());
        assertTrue(others.get(0).getIsDefault());
        RequestContext.set(null);
    }
}
