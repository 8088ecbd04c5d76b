let title = "填写公司名";
document.title = title;
sessionStorage.setItem("title", title);
localStorage.setItem("filings", "填写备案号");
