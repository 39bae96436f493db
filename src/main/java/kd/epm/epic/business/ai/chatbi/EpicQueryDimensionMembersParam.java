/*
 * Carries the open-API request for a dimension member query as a serializable bean whose fields
 * may all be null. The @ApiParam annotations describe each field for the API model.
 * EpicAiBdService reads start, length, filter, selectedNodeId, treeLength and dimensionId and
 * substitutes defaults for nulls; it does not read modal, modelId or viewIds.
 */
package kd.epm.epic.business.ai.chatbi;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class EpicQueryDimensionMembersParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "起始页码，从1开始", example = "1")
    private Integer start;
    @ApiParam(value = "每页条数", example = "10")
    private Integer length;
    @ApiParam(value = "number或name的like条件")
    private String filter;
  @ApiParam(value = "父节点ID")
    private String selectedNodeId;
    @ApiParam(value = "树节点查询数量，为0时查询完整tree", example = "0")
    private Integer treeLength;
    @ApiParam(value = "查询模式")
    private String modal;
    @ApiParam(value = "维度ID", required = true)
    private String dimensionId;
    @ApiParam(value = "模型ID")
    private String modelId;
    @ApiParam(value = "视图ID列表，多个以逗号分隔")
    private String viewIds;

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Integer getTreeLength() {
        return treeLength;
    }

    public void setTreeLength(Integer treeLength) {
        this.treeLength = treeLength;
    }

    public String getModal() {
        return modal;
    }

    public void setModal(String modal) {
        this.modal = modal;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getViewIds() {
        return viewIds;
    }

    public void setViewIds(String viewIds) {
        this.viewIds = viewIds;
    }

    public String getSelectedNodeId() {
        return selectedNodeId;
    }

    public void setSelectedNodeId(String selectedNodeId) {
        this.selectedNodeId = selectedNodeId;
    }
}
