/*
 * Searches the driver rows of the caller's corp, adding an equality filter for each non-empty
 * input field, a status exclusion, and a fuzzy match of one text against name or phone. The input
 * may be null, which returns every driver of the corp. After a read-only open,
 * ResourceAuthUtils.hookUnauthorizedDriver is applied to the rows before they are marked OK,
 * unless resource authorization is explicitly turned off.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.utils.ResourceAuthUtils;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.fpl.api.driver.ApiDriverInfoSearch;

@Description("查询司机信息")
@Component
@Scope("prototype")
public class SvrDriverInfoSearch extends CustomEntityService<SvrDriverInfoSearch.HeadInEntity, EmptyEntity, EmptyEntity, DriverInfoEntity> implements ApiDriverInfoSearch {

    @Strict(false)
    static public class HeadInEntity extends CustomEntity {
        @Column(name = "司机所属帐套", length = 10)
        String driver_corp_no_;
        @Column(name = "司机用户代码", length = 30)
        String driver_user_code_;
        @Column(name = "司机编号", length = 20)
        String driver_no_;
        @Column(name = "员工代码", length = 20)
        String hr_code_;
        @Column(name = "手机号码", length = 20)
        String phone_num_;
        @Column(name = "真实姓名", length = 20)
        String name_;
        @Column(name = "身份证号", length = 20)
        String identity_card_;
        @Column(name = "认证状态", length = 4)
        String status_;
        /**
         * Although it shares the label of status_, this value excludes the rows whose status_
         * equals it.
         */
        @Column(name = "认证状态", length = 4)
        String not_status_;
        @Column(name = "员工类型", length = 4)
        String type_;
        /**
         * 查询条件字段，通过模糊匹配查询，目前通过name_与phone_num_进行模糊匹配查询
         * */
        @Column(name = "查询条件", length = 30)
        String search_text_;
        @Column(name = "载入笔数", length = 4)
        String maxRecord;
        @Column(name = "资源授权查询", length = 4)
        Boolean isResourceAuth;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity in, List<EmptyEntity> rows) throws DataException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "p_driver_info");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // 传入实体可为空，表示查询到全部
        if (in != null) {
            if (!Utils.isEmpty(in.driver_corp_no_)) {
                where.eq("driver_corp_no_", in.driver_corp_no_);
            }
            if (!Utils.isEmpty(in.driver_user_code_)) {
                where.eq("driver_user_code_", in.driver_user_code_);
            }
            if (!Utils.isEmpty(in.driver_no_)) {
                where.eq("driver_no_", in.driver_no_);
            }
            if (!Utils.isEmpty(in.hr_code_)) {
                where.eq("hr_code_", in.hr_code_);
            }
            if (!Utils.isEmpty(in.phone_num_)) {
                where.eq("phone_num_", in.phone_num_);
            }
            if (!Utils.isEmpty(in.name_)) {
                where.eq("name_", in.name_);
            }
            if (!Utils.isEmpty(in.identity_card_)) {
                where.eq("identity_card_", in.identity_card_);
            }
            if (!Utils.isEmpty(in.status_)) {
                where.eq("status_", in.status_);
            }
            if (!Utils.isEmpty(in.not_status_)) {
                where.neq("status_", in.not_status_);
            }
            if (!Utils.isEmpty(in.type_)) {
                where.eq("type_", in.type_);
            }
            // When other conditions already exist, the two LIKE clauses are placed in an OR group
            // that is ANDed onto them. A row must then match name_ or phone_num_ in addition to
            // every equality filter.
            if (!Utils.isEmpty(in.search_text_)) {
                var wh = where;
                if (wh.size() > 0) {
                    wh = where.AND().or();
                }
                wh.like("name_", in.search_text_, SqlWhere.LinkOptionEnum.All).like("phone_num_", in.search_text_, SqlWhere.LinkOptionEnum.All);
            }
            // A missing or non-numeric value falls back to 0, which leaves the query's default
            // maximum in place. A value of "50" caps the result at 50 rows.
            int maxRecord = Utils.strToIntDef(in.maxRecord, 0);
            if (maxRecord > 0) {
                ds.setMaximum(maxRecord);
            }
        }
        where.build();
        ds.openReadonly();
        // 处理司机资源授权数据
        if (in == null || in.isResourceAuth == null || in.isResourceAuth) {
            ResourceAuthUtils.hookUnauthorizedDriver(handle, ds);
        }

        return ds.setOk();
    }
}
