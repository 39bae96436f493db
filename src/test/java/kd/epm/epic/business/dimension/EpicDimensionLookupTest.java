/*
 * Checks read-only lookups over the synced sample models. Dimensions and templates are found by
 * id, model and catalog, member pages are searched with a name-or-number filter, and simple
 * members are looked up by number. Mappings between dimensions or members and one data model's own
 * codes are checked in both directions. Every test loads the fixture with SampleStore.synced
 * first, and extra rows are written through the save helper.
 */
package kd.epm.epic.business.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.dimension.api.EpicMemberBean;
import kd.epm.epic.business.dimension.bean.EpicDimension;
import kd.epm.epic.business.dimension.bean.EpicDimensionMap;
import kd.epm.epic.business.dimension.bean.EpicSimpleMember;
import kd.epm.epic.business.dimension.bean.EpicTemplateMemberBean;

class EpicDimensionLookupTest {

    /**
     * Joins member numbers with commas so that content and order are compared as one string.
     */
    private static String numbers(List<EpicMemberBean> members) {
        return members.stream().map(EpicMemberBean::getNumber).collect(Collectors.joining(","));
    }

    /**
     * keyValues alternates field name and value; an odd count fails with an index error at
     * keyValues[i + 1].
     */
    private static void save(String entity, Object... keyValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void dimensionsAndTemplatesOfSyncedModels() {
        SampleStore.synced();
        EpicDimensionServiceHelper dims = EpicDimensionServiceHelper.get();
        // The expected string fixes both the members and the order of the returned dimensions.
        List<EpicDimension> found = dims.findByIds(Arrays.asList(11002L, 11003L));
        assertEquals("Period:Period:1001,Entity:Entity:1001", found.stream()
                .map(d -> d.getNumber() + ":" + d.getDimType() + ":" + d.getModelId()).collect(Collectors.joining(",")));
        assertEquals("Year", dims.findById(11001L).getDimType());
        // An unknown id gives null rather than an exception.
        assertNull(dims.findById(0L));

        EpicTemplateServiceHelper templates = EpicTemplateServiceHelper.get();
        List<EpicTemplateMemberBean> byModel = templates.findTemplatesByModel(1001L);
        assertEquals("PL,REV", byModel.stream().map(EpicTemplateMemberBean::getNumber).collect(Collectors.joining(",")));
        assertEquals(Long.valueOf(14001L), byModel.get(0).getTemplateCatalogId());
        assertEquals("BS", templates.findTemplatesByCatalog(24001L).get(0).getNumber());
        assertEquals(2, templates.findTemplatesByIds(Arrays.asList(14102L, 24101L)).size());
        assertEquals("集团合并报表", templates.findCatalogsByModel(1002L).get(0).getInstruction());
        assertEquals("管理报表", templates.findCatalogById(14001L).getName());
    }

    @Test
    void memberPagesAndTheNameOrNumberFilter() {
        SampleStore.synced();
        EpicMemberServiceHelper members = EpicMemberServiceHelper.get();
        Set<Long> main = Collections.singleton(12003L);
        // Pages are numbered from 0: page 0 of size 2 is the root member Entity and E01, and page
        // 1 is E02 and E03.
        assertEquals("Entity,E01", numbers(members.find(11003L, main, 0, 2)));
        assertEquals("E02,E03", numbers(members.find(11003L, main, 1, 2)));
        // The name filter matches E02 and E03, and count with the same filter agrees at 2.
        assertEquals("E02,E03", numbers(members.find(11003L, main, 0, 10, "华")));
        assertEquals(2, members.count(11003L, main, "华"));
        // A null view set searches the whole dimension, and "E0" matches by number.
        assertEquals("E01,E02,E03", numbers(members.find(11003L, null, 0, 10, "E0")));
        // the or-ed name/number filter stays inside the dimension
        assertEquals(0, members.count(11003L, null, "A00"));
        // Without filters the count covers every view of the dimension, so it includes G01, which
        // is reached only through view 12004.
        assertEquals(5, members.count(11003L, null, null));

        // Member 13025 is G01, the member found through view 12004 below.
        EpicMemberBean g01 = members.findById(13025L);
        assertEquals(12004L, g01.getViewId());
        assertEquals(true, g01.isIsleaf());

        Map<Long, Set<String>> wanted = new HashMap<>();
        wanted.put(11003L, new HashSet<>(Arrays.asList("E01", "X9")));
        // Requested numbers with no member, such as X9, are dropped instead of being returned with
        // empty values.
        Map<String, EpicSimpleMember> simple = members.getSimpleMembers(wanted).get(11003L);
        assertEquals(Collections.singleton("E01"), simple.keySet());
        assertEquals("总部", simple.get("E01").getName());

        Map<Long, Set<Long>> views = new HashMap<>();
        views.put(11003L, Collections.singleton(12004L));
        // The limit is accepted at 10, but 10001 is rejected with KDBizException.
        assertEquals("G01", numbers(members.find(views, 10).get(11003L)));
        assertThrows(KDBizException.class, () -> members.find(views, 10001));
    }

    @Test
    void dimensionAndMemberMapsOfADataModel() {
        SampleStore.synced();
        // The row for data model 3002 must not appear in the results for 3001.
        save("epic_dimmap", "datamodel", 3001L, "dimension", 11003L, "dmdim", "ORG");
        save("epic_dimmap", "datamodel", 3001L, "dimension", 11004L, "dmdim", "ACCT");
        save("epic_dimmap", "datamodel", 3002L, "dimension", 11003L, "dmdim", "ORG2");
        List<EpicDimensionMap> maps = EpicDimensionMapService.get().findByDataModelId(3001L);
        assertEquals("11003:ORG:3001,11004:ACCT:3001", maps.stream()
                .map(m -> m.getDimensionId() + ":" + m.getDmDim() + ":" + m.getDataModeId()).collect(Collectors.joining(",")));
        // Maps dimension numbers to the data model's codes; Year has no map row and is left out,
        // and Entity is dimension 11003.
        assertEquals(Collections.singletonMap("Entity", "ORG"),
                EpicDimensionMapService.get().getDimMap(3001L, new HashSet<>(Arrays.asList("Entity", "Year"))));

        // Members 13022 and 13023 are E01 and E02, as the expected map shows; SOUTH belongs to
        // data model 3002, so the reverse lookup for 3001 ignores it.
        save("epic_memmap", "datamodel", 3001L, "dimension", 11003L, "member", 13022L, "dmmember", "HQ");
        save("epic_memmap", "datamodel", 3001L, "dimension", 11003L, "member", 13023L, "dmmember", "EAST");
        save("epic_memmap", "datamodel", 3002L, "dimension", 11003L, "member", 13024L, "dmmember", "SOUTH");
        Map<String, String> expected = new HashMap<>();
        expected.put("E01", "HQ");
        expected.put("E02", "EAST");
        EpicMemberMapService memberMaps = EpicMemberMapService.get();
        assertEquals(expected, memberMaps.getMemberMap(3001L, 11003L, new HashSet<>(Arrays.asList("E01", "E02", "E03"))));
        assertEquals(Collections.singletonMap("HQ", "E01"),
                memberMaps.getReverseMemberMap(3001L, 11003L, new HashSet<>(Arrays.asList("HQ", "SOUTH"))));
    }
}
